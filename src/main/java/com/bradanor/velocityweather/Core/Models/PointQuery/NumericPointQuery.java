/*
 * A point query that pairs a product code with a required numeric DataValue and an optional text
 * prefix, and that takes all three into account for equality, hashing and its display description.
 */
package com.bradanor.velocityweather.Core.Models.PointQuery;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.Objects;

public final class NumericPointQuery extends PointQuery {
    @NonNull
    public final DataValue value;
    @Nullable
    public final String prefix;

    /**
     * The value is checked for null here, while the product code goes to the superclass
     * constructor. A null prefix is allowed and means the description is just the value's own
     * text.
     */
    public NumericPointQuery(@NonNull String productCode, @NonNull DataValue value, @Nullable String prefix) {
        super(productCode);
        this.value = Preconditions.checkNotNull(value, "value cannot be null");
        this.prefix = prefix;
    }

    public NumericPointQuery(@NonNull String productCode, @NonNull DataValue value) {
        this(productCode, value, null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        NumericPointQuery that = (NumericPointQuery) o;
        return Objects.equals(productCode, that.productCode) &&
                Objects.equals(value, that.value) &&
                Objects.equals(prefix, that.prefix);
    }

    @Override
    public String getDescription() {
        // TextUtils.isEmpty treats null and "" the same, so either one drops the prefix. A prefix
        // such as "Above" gives "Above " followed by the value's description.
        if (!TextUtils.isEmpty(prefix)) {
            return prefix + " " + value.getDescription();
        }
        return value.getDescription();
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so queries that are equal also hash
        // alike.
        return Objects.hash(productCode, value, prefix);
    }
}

/*
 * Backs the typed result lists: a parser fills a plain APIList, then a subclass wraps it through
 * the sharing constructor.
 */
package com.bradanor.velocityweather.Core.Models;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of models, itself a model so that a parser can return it.
 */
public class APIList<T extends APIModel> extends APIModel implements Iterable<T> {
    @NonNull
    protected final List<T> items;

    public APIList() {
        this.items = new ArrayList<>();
    }

    /**
     * The typed lists wrap the list a parser built, sharing its items.
     */
    public APIList(@NonNull APIList<T> list) {
        // The same list object, not a copy, so an add through either APIList shows in both.
        this.items = list.items;
    }

    public void add(@NonNull T item) {
        items.add(item);
    }

    public T get(int index) {
        return items.get(index);
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @NonNull
    public List<T> asList() {
        // The live backing list; changes to it change this APIList.
        return items;
    }

    @NonNull
    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}

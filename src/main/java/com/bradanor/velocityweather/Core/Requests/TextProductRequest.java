/*
 * Fetches a text product over the network and turns its JSON into a model for a callback supplied
 * by the caller. A request is built either with a Parser instance or with a Parser class that is
 * instantiated reflectively. It holds one TextProductOperation, which executeAsync drives and
 * onCancel cancels. Responses pass from the operation's anonymous callback into parseResponse,
 * which hands a parsed model to handleResult or an Error to handleError.
 */
package com.bradanor.velocityweather.Core.Requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.APICallback;
import com.bradanor.velocityweather.Core.APIParameters;
import com.bradanor.velocityweather.Core.Client.Operations.TextProductOperation;
import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.APIModel;
import com.bradanor.velocityweather.Core.Parsers.Parser;
import com.bradanor.velocityweather.Utilities.JsonHelper;
import com.bradanor.velocityweather.Utilities.Preconditions;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class TextProductRequest<T extends APIModel> extends APIProductRequest {


    @NonNull
    private TextProductOperation operation;

    @NonNull
    private Parser parser;

    @Override
    public void onCancel() {
        operation.cancel();
    }

    public TextProductRequest(@NonNull String method, @Nullable APIParameters parameters, @NonNull Class<? extends Parser> parserClass) throws InstantiationException, IllegalAccessException {
        super(method, parameters);
        Preconditions.checkNotNull(parserClass, "parserClass cannot be null" );
        // Reflective construction uses the no-argument constructor, and its exceptions pass
        // straight to the caller of this constructor.
        this.parser = parserClass.newInstance();
        operation = new TextProductOperation();
    }

    public TextProductRequest(@NonNull String method, @Nullable APIParameters parameters, @NonNull Parser parser) {
        super(method, parameters);
        Preconditions.checkNotNull(parser, "parser cannot be null" );
        this.parser = parser;
        operation = new TextProductOperation();
    }

    public void executeAsync(@NonNull final APICallback<T> callback) {
        Preconditions.checkNotNull(callback, "callback cannot be null");
        operation.executeAsync(getUrl(), new APICallback() {

            @Override
            public void onError(@NonNull Error error) {
                handleError(callback, error);
            }

            @Override
            public void onResponse(@NonNull Object response) {
                // The operation's callback is untyped, so the response is cast here; a response of
                // any other type throws ClassCastException.
                JSONObject responseObject = (JSONObject) response;
                parseResponse(callback, responseObject);
            }
        } );
    }

    private void parseResponse(@NonNull final APICallback<T> callback, @NonNull JSONObject response) {
        // A "data" array wins over a "data" object; the object lookup runs only when no array is
        // found.
        JSONArray dataArray = JsonHelper.recursiveArrayForKey(response, "data");
        APIModel model = null;
        if (dataArray != null) {
            APIList list = parser.parse(dataArray);
            // An empty parsed list counts as no result, so it reaches the error branch below.
            if (!list.isEmpty()) {
                model = list;
            }
        } else {
            JSONObject dataObject = JsonHelper.recursiveObjectForKey(response, "data");
            if (dataObject != null) {
                model = parser.parse(dataObject);
            }
        }

        // A missing "data" entry, an empty list and a null parse result all end here as the same
        // error.
        if (model != null) {
            handleResult(callback, model);
        } else {
            handleError(callback, new Error("parser has returned null"));
        }
    }

}

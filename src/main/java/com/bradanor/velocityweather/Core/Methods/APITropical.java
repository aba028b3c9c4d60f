/*
 * Builds requests for tropical storm reports: hurricane hunter data, spaghetti plots, cone
 * forecasts, storm histories and a merged cyclone view, each either for all regions or for the
 * "us" region. Each public getter passes a region (null or "us") and a maxAge to a private
 * builder. That builder checks maxAge, forms the report path and wraps it with a matching parser
 * in a TextProductRequest. The cyclone request instead owns a cone request and a history request
 * and runs both on a background thread. It waits for both with a latch, then merges their items by
 * storm name before handing a result or an error to the callback.
 */
package com.bradanor.velocityweather.Core.Methods;

import android.text.TextUtils;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.APICallback;
import com.bradanor.velocityweather.Core.APIParameters;
import com.bradanor.velocityweather.Core.Models.Tropical.HurricaneHunterArray;
import com.bradanor.velocityweather.Core.Models.Tropical.SpaghettiPlotArray;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalConeForecast;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalConeForecastArray;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalCyclone;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalCycloneArray;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalHistory;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalHistoryArray;
import com.bradanor.velocityweather.Core.Parsers.Tropical.HurricaneHunterParser;
import com.bradanor.velocityweather.Core.Parsers.Tropical.SpaghettiPlotParser;
import com.bradanor.velocityweather.Core.Parsers.Tropical.TropicalCycloneConeParser;
import com.bradanor.velocityweather.Core.Parsers.Tropical.TropicalCycloneHistoryParser;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class APITropical extends APIBase {

    public TextProductRequest<HurricaneHunterArray> getHurricaneHunters(@IntRange(from = 0, to = Integer.MAX_VALUE) final int maxAge) {
        // A null region makes buildReportPath choose the path without a region segment, which
        // covers all regions.
        return buildHurricaneHunterRequest(null, maxAge);
    }

    public TextProductRequest<SpaghettiPlotArray> getSpaghettiPlots(@IntRange(from = 0, to = Integer.MAX_VALUE) final int maxAge) {
        return buildSpaghettiPlotRequest(null, maxAge);
    }

    public TextProductRequest<TropicalConeForecastArray> getTropicalCones(@IntRange(from = 0, to = Integer.MAX_VALUE) final int maxAge) {
        return buildConeRequest(null, maxAge);
    }

    public TextProductRequest<TropicalCycloneArray> getTropicalCyclones(@IntRange(from = 0, to = Integer.MAX_VALUE) final int maxAge) {
        // Checked here as well as inside the two builders, so a negative value fails before the
        // combined request's constructor runs.
        if (maxAge < 0) {
            throw new IllegalArgumentException("maxAge can't be < 0 ");
        }
        // The request is an inner class, so it builds its cone and history requests through this
        // instance's private builders.
        return new TropicalCycloneProductRequest(null, maxAge);
    }

    public TextProductRequest<TropicalHistoryArray> getTropicalHistories(@IntRange(from = 0, to = Integer.MAX_VALUE) final int maxAge) {
        return buildHistoryRequest(null, maxAge);
    }

    public TextProductRequest<HurricaneHunterArray> getUSHurricaneHunters(@IntRange(from = 0, to = Integer.MAX_VALUE) final int maxAge) {
        // Passing "us" adds a region segment to the path, giving
        // reports/tropical/hurricane_hunter/us/all.json.
        return buildHurricaneHunterRequest("us", maxAge);
    }

    public TextProductRequest<SpaghettiPlotArray> getUSSpaghettiPlots(@IntRange(from = 0, to = Integer.MAX_VALUE) final int maxAge) {
        return buildSpaghettiPlotRequest("us", maxAge);
    }

    public TextProductRequest<TropicalConeForecastArray> getUSTropicalCones(@IntRange(from = 0, to = Integer.MAX_VALUE) final int maxAge) {
        return buildConeRequest("us", maxAge);
    }

    public TextProductRequest<TropicalCycloneArray> getUSTropicalCyclones(@IntRange(from = 0, to = Integer.MAX_VALUE) final int maxAge) {
        if (maxAge < 0) {
            throw new IllegalArgumentException("maxAge can't be < 0 ");
        }
        return new TropicalCycloneProductRequest("us", maxAge);
    }

    public TextProductRequest<TropicalHistoryArray> getUSTropicalHistories(@IntRange(from = 0, to = Integer.MAX_VALUE) final int maxAge) {
        return buildHistoryRequest("us", maxAge);
    }

    private TextProductRequest<HurricaneHunterArray> buildHurricaneHunterRequest(
        @Nullable final String region,
        @IntRange(from = 0, to = Integer.MAX_VALUE) final int maxAge)
    {
        // @IntRange only informs lint checks; this runtime check enforces the same lower bound for
        // callers that ignore it, while zero is accepted.
        if (maxAge < 0) {
            throw new IllegalArgumentException("maxAge can't be < 0 ");
        }

        final String path = buildReportPath("hurricane_hunter", region);
        final APIParameters parameters = new APIParameters();
        // The age is stored as a decimal string, so maxAge 30 becomes max_age "30".
        parameters.put("max_age", Integer.toString(maxAge));

        return new TextProductRequest<>(path, parameters, new HurricaneHunterParser());
    }

    private TextProductRequest<SpaghettiPlotArray> buildSpaghettiPlotRequest(
        @Nullable final String region,
        @IntRange(from = 0, to = Integer.MAX_VALUE) final int maxAge)
    {
        if (maxAge < 0) {
            throw new IllegalArgumentException("maxAge can't be < 0 ");
        }

        final String path = buildReportPath("spaghetti_plot", region);
        final APIParameters parameters = new APIParameters();
        parameters.put("max_age", Integer.toString(maxAge));

        return new TextProductRequest<>(path, parameters, new SpaghettiPlotParser());

    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so both yield
     * reports/tropical/<product>/all.json. Any other region is inserted as its own segment, so
     * product cone_forecast with region us gives reports/tropical/cone_forecast/us/all.json.
     */
    private static String buildReportPath(@NonNull final String product, @Nullable final String region) {
        return TextUtils.isEmpty(region) ?
            "reports/tropical/" + product + "/all.json" :
            "reports/tropical/" + product + "/" + region + "/all.json";
    }

    private TextProductRequest<TropicalConeForecastArray> buildConeRequest(
        @Nullable final String region,
        @IntRange(from = 0, to = Integer.MAX_VALUE) final int maxAge)
    {
        if (maxAge < 0) {
            throw new IllegalArgumentException("maxAge can't be < 0 ");
        }

        final String path = buildReportPath("cone_forecast", region);
        final APIParameters parameters = new APIParameters();
        parameters.put("max_age", Integer.toString(maxAge));

        return new TextProductRequest<>(path, parameters, new TropicalCycloneConeParser());
    }

    private TextProductRequest<TropicalHistoryArray> buildHistoryRequest(
        @Nullable final String region,
        @IntRange(from = 0, to = Integer.MAX_VALUE) final int maxAge)
    {
        if (maxAge < 0) {
            throw new IllegalArgumentException("maxAge can't be < 0 ");
        }

        final String path = buildReportPath("tropical_history", region);
        final APIParameters parameters = new APIParameters();
        parameters.put("max_age", Integer.toString(maxAge));

        return new TextProductRequest<>(path, parameters, new TropicalCycloneHistoryParser());
    }
    /**
     * Combines the cone and history requests into one list of cyclones. The path and parser passed
     * to super are not used by the overridden executeAsync, which runs the two inner requests
     * instead.
     */
    public class TropicalCycloneProductRequest extends TextProductRequest<TropicalCycloneArray> {
        TextProductRequest<TropicalHistoryArray> historyRequest;
        TextProductRequest<TropicalConeForecastArray> coneRequest;

        /**
         * Each builder checks maxAge again and throws IllegalArgumentException for values below
         * zero.
         */
        public TropicalCycloneProductRequest(@Nullable String region, int maxAge) {
            super("tropicalCyclone", null, new TropicalCycloneConeParser());
            this.coneRequest = buildConeRequest(region, maxAge);
            this.historyRequest = buildHistoryRequest(region, maxAge);
        }

        /**
         * Shared by both callbacks and the merging code. The arrays start empty, so a merge sees
         * an empty list rather than null for a side whose callback leaves it unchanged.
         */
        class Results {
            TropicalHistoryArray histories = new TropicalHistoryArray();
            TropicalConeForecastArray cones = new TropicalConeForecastArray();

            /**
             * Stays null unless a callback records a failure; a non-null value decides the outcome
             * at the end of fetchAll.
             */
            Error error;
        }

        /**
         * Cancels both inner requests, since they are the ones doing the fetching.
         */
        @Override
        public void cancel() {
            coneRequest.cancel();
            historyRequest.cancel();
        }

        @Override
        public void executeAsync(@NonNull APICallback<TropicalCycloneArray> callback) {
            // fetchAll blocks on a latch until both inner requests finish, so it runs on a new
            // thread to keep the caller from blocking.
            new Thread(() -> fetchAll(callback)).start();
        }

        // Runs both requests, waits for them and merges cones and histories by storm name.
        private void fetchAll(APICallback callback) {
            Results results = new Results();
            // The count of two is one per inner request; await below returns only after the latch
            // has been counted down twice.
            CountDownLatch countDownLatch = new CountDownLatch(2);

            // Both requests start before the wait, so they can run at the same time.
            coneRequest.executeAsync(new ConeCallback(results, countDownLatch));
            historyRequest.executeAsync(new HistoryCallback(results, countDownLatch));
            try {
                // If the thread is interrupted, the stack trace is printed and merging proceeds
                // with whatever the results hold at that moment.
                countDownLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            TropicalConeForecastArray cones = results.cones;
            TropicalHistoryArray histories = results.histories;

            Preconditions.checkNotNull(cones, "cones cannot be null");
            Preconditions.checkNotNull(histories, "histories cannot be null");

            TropicalCycloneArray result = new TropicalCycloneArray();
            // Collects each storm name once, taking cones first and then histories, in first-seen
            // order. contains scans the list, so the cost grows with the square of the name count.
            List<String> allNames = new ArrayList<>();
            for (TropicalConeForecast cone : cones) {
                if (!allNames.contains(cone.name)) {
                    allNames.add(cone.name);
                }
            }

            for (TropicalHistory history : histories) {
                if (!allNames.contains(history.name)) {
                    allNames.add(history.name);
                }
            }

            // Example: cones A and B with histories B and C give names A, B, C. That produces a
            // cone-only cyclone for A, a combined one for B and a history-only one for C; a name
            // with neither match is skipped.
            for (String name : allNames) {
                TropicalConeForecast cone = cones.getTropicalConeForecast(name);
                TropicalHistory history = histories.getTropicalHistory(name);

                if (cone != null && history != null) {
                    result.add(new TropicalCyclone(history, cone));
                } else if (cone != null) {
                    result.add(new TropicalCyclone(cone));
                } else if (history != null) {
                    result.add(new TropicalCyclone(history));
                }
            }

            // A recorded error wins even if some cyclones were merged. The result is handed over
            // only when it is non-empty and no error was recorded.
            if (!result.isEmpty() && results.error == null) {
                handleResult(callback, result);
            } else if (results.error != null) {
                handleError(callback, results.error);
            }
        }
    }
}

/*
 * Tests refreshing a location's weather from the data API. It checks which listener callbacks fire
 * and in what order, what data lands on the model, and that two places get separate results. The
 * second test starts two refreshes on one location before either ends, and checks that each
 * completion handler runs once while every reply still reaches the listener.
 */
package com.sybemex.forecastsdk.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sybemex.forecastsdk.controllers.SdkTestSupport;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel.BSWeatherType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A location's weather, refreshed from the data API as the app's screens and widget refresh it.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    @Before
    public void setUp() throws Exception {
        SdkTestSupport.start();
    }

    /**
     * The listener is added before the refresh so the will calls are caught. The list is complete
     * once await returns, because each did comes with the reply it reports.
     */
    private static List<String> refresh(BSWeatherLocationModel location) throws Exception {
        List<String> calls = new ArrayList<>();
        location.addWeatherListener(new BSWeatherLocationModelListener() {
            @Override
            public void willUpdateDailyForecast() {
                calls.add("will daily");
            }

            @Override
            public void didUpdateDailyForecast() {
                calls.add("did daily");
            }

            @Override
            public void willUpdateCurrentConditions() {
                calls.add("will current");
            }

            @Override
            public void didUpdateCurrentConditions() {
                calls.add("did current");
            }

            @Override
            public void didUpdateAlerts() {
                calls.add("did alerts");
            }
        });
        SdkTestSupport.Outcome outcome = new SdkTestSupport.Outcome();
        location.refreshWeatherData(true, outcome);
        outcome.await();
        return calls;
    }

    @Test
    public void twoPlacesGetTheirOwnWeather() throws Exception {
        BSWeatherLocationModel carbondale = new BSWeatherLocationModel(37.7273, -89.2167, "Carbondale", "IL", "US");
        BSWeatherLocationModel miami = new BSWeatherLocationModel(25.7617, -80.1918, "Miami", "FL", "US");

        List<String> calls = refresh(carbondale);
        // Miami's calls are not kept; its refresh is there only for the comparisons at the end.
        refresh(miami);

        // Every will comes before the requests go out; each did once its reply is in.
        assertEquals(List.of("will daily", "will current"), calls.subList(0, 2));
        // Five calls in all, two wills and three dids. The dids follow whichever reply lands
        // first, so only their presence is checked, not their order.
        assertEquals(5, calls.size());
        assertTrue(calls.containsAll(List.of("did daily", "did current", "did alerts")));
        // Seven days and 24 hours are what the test server returns for a place.
        assertEquals(7, carbondale.getDailyForecasts().size());
        assertEquals(24, carbondale.getHourlyForecasts().size());
        assertNotNull(carbondale.getDailyForecasts().get(0).daytimeForecast.description);
        assertNotNull(carbondale.getCondition().weatherCodeValue);
        assertNotNull(carbondale.getSunEvents().riseTime);
        assertNotNull(carbondale.getMoonPhase());
        assertNotNull(carbondale.getTodayForecast());
        // Carbondale lies in a tornado warning and a watch; Miami in a flash flood warning.
        assertEquals(2, carbondale.getAlerts().size());
        assertEquals(1, miami.getAlerts().size());
        // Differing values between the two places would catch replies being stored on the wrong
        // location.
        assertNotEquals(carbondale.getCondition().temperature, miami.getCondition().temperature);
        // The same check on the first day's daytime temperature, compared by source value.
        assertTrue(miami.getDailyForecasts().get(0).daytimeForecast.temperature.getSourceValue()
                != carbondale.getDailyForecasts().get(0).daytimeForecast.temperature.getSourceValue());
    }

    @Test
    public void aRefreshWhileAnotherIsPendingLetsEachEndOnce() throws Exception {
        BSWeatherLocationModel carbondale = new BSWeatherLocationModel(37.7273, -89.2167, "Carbondale", "IL", "US");
        List<String> calls = new ArrayList<>();
        // Only two callbacks are overridden; the others keep the listener type's own bodies, so
        // will calls add nothing here.
        carbondale.addWeatherListener(new BSWeatherLocationModelListener() {
            @Override
            public void didUpdateDailyForecast() {
                calls.add("did daily");
            }

            @Override
            public void didUpdateAlerts() {
                calls.add("did alerts");
            }
        });
        // Both refreshes start in the same loop turn, so the second begins while the first's
        // requests are still out.
        for (String refresh : new String[] {"first", "second"}) {
            // Only the daily forecast and alerts are asked for, so each refresh gives two did
            // calls, four in all.
            carbondale.refreshWeatherData(List.of(BSWeatherType.DAILY_FORECAST, BSWeatherType.ALERTS), true,
                    new CompletionHandler() {
                        @Override
                        public void onSuccess() {
                            calls.add(refresh + " done");
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            // A failure is recorded as text, not thrown, so it shows up in calls
                            // and breaks the size check.
                            calls.add(throwable.toString());
                        }
                    });
        }
        // A handler runs in the reply that ends its refresh, so all have run once the four are in.
        SdkTestSupport.idleUntil(() -> calls.stream().filter(call -> call.startsWith("did")).count() == 4);
        // Six entries: four dids plus one done per refresh. A handler that ran twice or not at all
        // would change the count.
        assertEquals(6, calls.size());
        assertTrue(calls.toString(), calls.containsAll(List.of("first done", "second done")));
    }
}

/*
 * Fetches the table on a new thread and posts the rows, or the error, to the listener on the main
 * thread; that thread reads the limit and order when it runs.
 */
package cn.bmob.v3;

import android.os.Handler;
import android.os.Looper;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stands in for the Bmob SDK's table query (the SDK is not served): GETs
 * https://api2.bmob.cn/1/classes/TABLE?limit=N&order=KEY, TABLE being the row class's simple name,
 * and maps the answer's "results" rows into that class with Gson. The stand-in web server serves
 * the whole table, so the order ("-" for descending) and the limit are applied here too.
 */
public class BmobQuery<T> {

    private static final String HOST = "https://api2.bmob.cn";

    private static final OkHttpClient sClient = new OkHttpClient();

    private int mLimit = 10;
    private String mOrder;

    public void setLimit(int limit) {
        mLimit = limit;
    }

    public void order(String order) {
        mOrder = order;
    }

    public void findObjects(FindListener<T> listener) {
        Class<T> type = (Class<T>) ((ParameterizedType) listener.getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            List<T> rows = null;
            BmobException error = null;
            try {
                rows = find(type);
            } catch (Exception e) {
                error = new BmobException(e);
            }
            List<T> result = rows;
            BmobException e = error;
            handler.post(() -> listener.done(result, e));
        }, "bmob-query").start();
    }

    private List<T> find(Class<T> type) throws IOException {
        String url = HOST + "/1/classes/" + type.getSimpleName() + "?limit=" + mLimit
                + (mOrder == null ? "" : "&order=" + mOrder);
        try (Response response = sClient.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement row : JsonParser.parseString(response.body().string()).getAsJsonObject()
                    .getAsJsonArray("results")) {
                rows.add(row.getAsJsonObject());
            }
            if (mOrder != null) {
                String key = mOrder.replaceFirst("^-", "");
                // Values are compared as strings, so 10 sorts before 9, unlike the Bmob server's
                // sort of a number column.
                Comparator<JsonObject> byKey = Comparator.comparing(row -> row.has(key) ? row.get(key).getAsString() : "");
                rows.sort(mOrder.startsWith("-") ? byKey.reversed() : byKey);
            }
            Gson gson = new Gson();
            List<T> objects = new ArrayList<>();
            for (JsonObject row : rows.subList(0, Math.min(mLimit, rows.size()))) {
                objects.add(gson.fromJson(row, type));
            }
            return objects;
        }
    }
}

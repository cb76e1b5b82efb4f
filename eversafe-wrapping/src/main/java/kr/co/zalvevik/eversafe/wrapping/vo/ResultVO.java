package kr.co.zalvevik.eversafe.wrapping.vo;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * rawData keeps the raw JSON text alongside the parsed result.
 */
public class ResultVO<T> {
    private int responseCode;
    private String rawData;
    private T result;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getRawData() {
        return rawData;
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }

    /**
     * The raw body is stored before parsing, so rawData is set even if Gson throws on malformed
     * JSON.
     */
    public void setResponseBody(String json, Class<T> clazz) {
        this.setRawData(json);
        Gson gson = new Gson();
        this.result = gson.fromJson(json, clazz);
    }

    /**
     * Takes a Type for generic targets like List<Foo>, which a Class cannot express because of
     * erasure.
     */
    public void setResponseBodyFromType(String json, Type type) {
        this.setRawData(json);
        Gson gson = new Gson();
        this.result = gson.fromJson(json, type);
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}

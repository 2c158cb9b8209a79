/*
 * Response envelope with a code, a message and data: success gives 200 and "success", error gives
 * 500 with null data.
 */
package com.eltavel.sdk.util;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ResponseData<T> {
    private int code;
    private String msg;
    private T data;

    public static <T> ResponseData<T> success(T data) {
        return new ResponseData<>(200, "success", data);
    }

    /**
     * Same as success(data) with a null payload.
     */
    public static <T> ResponseData<T> success() {
        return success(null);
    }

    public static <T> ResponseData<T> error(String msg) {
        return new ResponseData<>(500, msg, null);
    }
}

/*
 * Holds an integer error code, an optional description and an untyped map of extra details. The
 * code and description are fixed at construction, while setDetails can replace the details map at
 * any time.
 */
package com.velvoza.mipsdkmobile;

import java.util.HashMap;

public class ErrorCode {

    private int code;
    private String description = null;
    private HashMap details = null;

    public ErrorCode(int code) {
        this.code = code;
    }

    public ErrorCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public void setDetails(HashMap map) {
        this.details = map;
    }

    public HashMap getDetails() {
        return details;
    }

    /**
     * When the one-argument constructor was used, the description prints as "null".
     */
    public String toString() {
        return "ErrorCode: " + this.code + "; Description: " + this.description;
    }
}

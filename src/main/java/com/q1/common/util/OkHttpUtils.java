/*
 * Entry point that hands out a new PostBuilder for each form POST.
 */
package com.q1.common.util;

import com.q1.common.net.okhttp.builder.PostBuilder;

public class OkHttpUtils {

    /**
     * Starts a form-encoded POST.
     */
    public static PostBuilder post() {
        return new PostBuilder();
    }
}

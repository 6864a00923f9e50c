/*
 * Checks that transformBody turns a body sent as one quoted JSON string into the JSON text inside
 * it, and leaves a body that is already an object as it is.
 */
package com.renlalin.vpnsdk.rest;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EscapeInterceptorTest {
    private final ApiClient.EscapeInterceptor interceptor = new ApiClient.EscapeInterceptor();

    @Test
    public void aBodyThatIsAQuotedJsonStringIsUnwrappedAndUnescaped() {
        assertEquals("{\"a\":1,\"b\":\"x\tA\\\"}",
                interceptor.transformBody("\"{\\\"a\\\":1,\\\"b\\\":\\\"x\\t\\u0041\\\\\\\"}\""));
        assertEquals("{\"a\":\"\\u0041\"}", interceptor.transformBody("{\"a\":\"\\u0041\"}"));
        assertEquals("{\"url\":\"https://h/p\"}", interceptor.transformBody("\"{\\\"url\\\":\\\"https:\\/\\/h\\/p\\\"}\""));
    }
}

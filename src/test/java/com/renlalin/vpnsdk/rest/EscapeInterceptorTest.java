package com.renlalin.vpnsdk.rest;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EscapeInterceptorTest {
    private final ApiClient.EscapeInterceptor interceptor = new ApiClient.EscapeInterceptor();

    @Test
    public void aBodyThatIsAQuotedJsonStringIsUnwrappedAndUnescaped() {
        assertEquals("{\"a\":1,\"b\":\"x\tA\\\"}",
                interceptor.transformInputStream("\"{\\\"a\\\":1,\\\"b\\\":\\\"x\\t\\u0041\\\\\\\"}\""));
        assertEquals("{\"a\":\"\\u0041\"}", interceptor.transformInputStream("{\"a\":\"\\u0041\"}"));
        assertEquals("{\"url\":\"https://h/p\"}", interceptor.transformInputStream("\"{\\\"url\\\":\\\"https:\\/\\/h\\/p\\\"}\""));
    }
}

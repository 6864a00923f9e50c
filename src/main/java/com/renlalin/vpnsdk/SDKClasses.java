/*
 * Groups small types for SDK commands. There is a result code with optional data, serialized by
 * Gson under "result" and "data", and a processor interface that maps a command number and
 * arguments to such a result. There is also a command holding a number and a data map under "cmd"
 * and "data".
 */
package com.renlalin.vpnsdk;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class SDKClasses {
    public static class CommandResult {
        @SerializedName("result")
        private final int result;
        @SerializedName("data")
        private final Object data;

        public CommandResult(int result) {
            this.result = result;
            this.data = null;
        }

        public CommandResult(int result, Object data) {
            this.result = result;
            this.data = data;
        }

        public int getResult() {
            return result;
        }

        public Object getData() {
            return data;
        }
    }

    public interface CommandProcessor {
        CommandResult onRun(int num, Object[] args);
    }

    public static class SDKCommand {
        @SerializedName("cmd")
        int cmd;
        @SerializedName("data")
        Map<String, Object> data;
    }
}

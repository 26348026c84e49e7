/*
 * Parses command-line arguments in one constructor pass into stage flags, an optional settings
 * file, a logging properties path and a key/value pair for import or display. Unrecognised or
 * incomplete input sets an error flag instead of throwing; checkArguments, called on the built
 * object, throws for an import or show-parameter request that lacks its key or value. Getters
 * expose the parsed state.
 */
package com.amazon.dmt;

import com.amazon.dmt.exception.ArgumentsException;

import java.util.Objects;

class Arguments {

    protected enum KEY {
        TRUSTSTORE,
        KEYSTORE,
        AGENT_NAME;

        /**
         * Matches case-insensitively; for example "AGENTNAME" gives AGENT_NAME, and any unknown
         * name gives null.
         */
        static KEY parseKeyName(final String keyName) {
            if ("controllerKeystorePassword".equalsIgnoreCase(keyName)) {
                return KEYSTORE;
            }
            if ("controllerTruststorePassword".equalsIgnoreCase(keyName)) {
                return TRUSTSTORE;
            }
            if ("agentName".equalsIgnoreCase(keyName)) {
                return AGENT_NAME;
            }
            return null;
        }

        /**
         * Lower-cased constant name plus "@", so KEYSTORE becomes "keystore@".
         */
        String getString() {
            return String.join("", this.name().toLowerCase(), "@");
        }
    }

    private String settingsFile;
    private String loggingProperties;
    private boolean importStage;
    private boolean configurationStage;
    private boolean showParameterStage;
    private KEY parameterKey;
    private String parameterValue;
    private boolean verifyStage;
    private boolean helpStage;
    private boolean errorStage;
    private boolean traceOn;
    private boolean consoleOn;

    Arguments(final String... args) {
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                // -import consumes up to four following tokens in fixed order: a key flag, the key
                // name, -value, then the value.
                if ("-import".equalsIgnoreCase(args[i])) {
                    this.importStage = true;
                    i++;
                    if (i < args.length) {
                        // The flag is lower-cased here but compared exactly below, so "-KEY" also
                        // matches.
                        final String keys = args[i].toLowerCase();
                        i++;
                        if (i < args.length) {
                            // With any other flag the key name token is still consumed, but
                            // parameterKey is not set from it.
                            if ("-key".equals(keys) || "-parameter".equals(keys)) {
                                this.parameterKey = KEY.parseKeyName(args[i]);
                            }
                            i++;
                            // -value is read only after a recognised key; "-import -key agentName
                            // -value a1" sets AGENT_NAME and "a1".
                            if (i < args.length && Objects.nonNull(this.parameterKey) &&
                                    "-value".equals(args[i].toLowerCase())) {
                                i++;
                                if (i < args.length) {
                                    this.parameterValue = args[i];
                                }
                            }
                        }
                    }

                    // A truncated or malformed import sequence marks an error without throwing.
                    if (Objects.isNull(this.parameterKey) || Objects.isNull(this.parameterValue)) {
                        this.errorStage = true;
                    }
                } else if ("-showparameter".equalsIgnoreCase(args[i])) {
                    this.showParameterStage = true;
                    i++;
                    if (i < args.length) {
                        // Only agentName can be shown; any other name sets errorStage, and with no
                        // name following, parameterKey can stay null for checkArguments to reject.
                        if ("agentName".equalsIgnoreCase(args[i])) {
                            this.parameterKey = KEY.AGENT_NAME;
                        } else {
                            this.errorStage = true;
                        }
                    }
                } else if ("-loggingProperties".equalsIgnoreCase(args[i])) {
                    i++;
                    if (i < args.length) {
                        this.loggingProperties = args[i];
                    }
                } else if ("-configuration".equalsIgnoreCase(args[i])) {
                    this.configurationStage = true;
                } else if ("-verify".equalsIgnoreCase(args[i])) {
                    this.verifyStage = true;
                } else if ("-console".equalsIgnoreCase(args[i])) {
                    this.consoleOn = true;
                } else if ("-help".equalsIgnoreCase(args[i])) {
                    this.helpStage = true;
                } else if (i == 0) {
                    this.settingsFile = args[i];
                } else {
                    this.errorStage = true;
                }
            }
        }
    }

    /**
     * Import without a key reports "-key | -parameter" before the value is checked; show-parameter
     * without a key reports the key name placeholder.
     */
    void checkArguments() throws ArgumentsException {
        if (isImportStage()) {
            if (Objects.isNull(getParameterKey())) {
                throw new ArgumentsException("-key | -parameter");
            }
            if (Objects.isNull(getParameterValue())) {
                throw new ArgumentsException("-value");
            }
        }
        if (isShowParameterStage()) {
            if (Objects.isNull(getParameterKey())) {
                throw new ArgumentsException("'key name'");
            }
        }
    }

    String getSettingsFile() {
        return settingsFile;
    }

    String getLoggingProperties() {
        return loggingProperties;
    }

    boolean isImportStage() {
        return importStage;
    }

    boolean isShowParameterStage() {
        return showParameterStage;
    }

    public boolean isConfigurationStage() {
        return configurationStage;
    }

    boolean isVerifyStage() {
        return verifyStage;
    }

    boolean isHelpStage() {
        return helpStage;
    }

    boolean isErrorStage() {
        return errorStage;
    }

    KEY getParameterKey() {
        return parameterKey;
    }

    String getParameterValue() {
        return parameterValue;
    }

    boolean isTraceOn() {
        return traceOn;
    }

    boolean isConsoleOn() {
        return consoleOn;
    }
}

// Stand-in for the maker's credential framework: OAuth flow codes.
package com.calvodex.ads.fw.common.credentials;

public class CredentialConstants {

    public enum ADSOAuthType {
        CODE_GRANT(1), CLIENT_CREDENTIALS(2), PASSWORD_GRANT(3);

        private final int oauthType;

        ADSOAuthType(int oauthType) {
            this.oauthType = oauthType;
        }

        public int getOauthType() {
            return oauthType;
        }

        public static ADSOAuthType getOAuthType(Integer oauthType) {
            for (ADSOAuthType type : values()) {
                if (oauthType != null && type.oauthType == oauthType) {
                    return type;
                }
            }
            return null;
        }
    }
}

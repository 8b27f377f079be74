// Stand-in for the maker's credential framework: the calls a consumer module makes to reach a credential's remote service (token renewal, validation, revocation). A consuming module registers its implementation with the host; this stand-in renews OAuth tokens itself.
package com.calvodex.ads.fw.common.credentials.interfaces;

public interface CredentialExecutionInterface {
}

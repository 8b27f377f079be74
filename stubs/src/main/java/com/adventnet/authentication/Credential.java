// Stand-in for the maker's authentication framework: the logged-in user's credential (user, login, domain, client host).
package com.adventnet.authentication;

public class Credential {

    private final Long userId;
    private final String loginName;
    private final String domainName;
    private final String hostName;

    public Credential(Long userId, String loginName, String domainName, String hostName) {
        this.userId = userId;
        this.loginName = loginName;
        this.domainName = domainName;
        this.hostName = hostName;
    }

    public Long getUserId() {
        return userId;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getHostName() {
        return hostName;
    }
}

// Stand-in for the maker's delegation endpoint: the endpoint (server) this installation serves, registered by the host under the ObjectFactory key ADS_ENDPOINT.
package com.calvodex.ads.fw.common.delegation;

import com.adventnet.ds.query.Criteria;

public interface EndpointInterface {

    Long getEndpointId();

    /** Criteria that keep only the rows of this endpoint. */
    Criteria getEndpointNameCriteria();
}

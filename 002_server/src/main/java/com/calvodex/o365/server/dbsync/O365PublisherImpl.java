package com.calvodex.o365.server.dbsync;

public class O365PublisherImpl {

}

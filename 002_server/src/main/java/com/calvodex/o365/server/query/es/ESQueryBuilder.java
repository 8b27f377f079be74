package com.calvodex.o365.server.query.es;

public class ESQueryBuilder {

}

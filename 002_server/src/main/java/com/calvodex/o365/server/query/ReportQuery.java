package com.calvodex.o365.server.query;

public class ReportQuery {

}

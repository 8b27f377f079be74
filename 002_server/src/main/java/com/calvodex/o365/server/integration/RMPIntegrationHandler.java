package com.calvodex.o365.server.integration;

public class RMPIntegrationHandler {

}

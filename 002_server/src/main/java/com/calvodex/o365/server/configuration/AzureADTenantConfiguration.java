package com.calvodex.o365.server.configuration;

public class AzureADTenantConfiguration {

}

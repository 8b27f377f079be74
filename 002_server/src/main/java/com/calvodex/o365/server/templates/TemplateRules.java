package com.calvodex.o365.server.templates;

public class TemplateRules {

}

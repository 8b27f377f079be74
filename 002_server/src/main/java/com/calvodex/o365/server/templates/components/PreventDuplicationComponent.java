package com.calvodex.o365.server.templates.components;

public class PreventDuplicationComponent {

}

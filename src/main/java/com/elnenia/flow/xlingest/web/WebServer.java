package com.elnenia.flow.xlingest.web;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import pelteno.Config;
import pelteno.Services;

/**
 * Starts the web API on the main config file given as args[0] (config.json by default).
 */
public class WebServer {

    public static void main(String[] args) throws Exception {
        Services.configFile = args.length > 0 ? args[0] : "config.json";
        Config config = Services.getConfig();
        // defaultSettings is a flat array of name, value pairs, so i steps by 2 and i + 1 is the
        // value; only options absent from the file are set, so values already configured are kept.
        for (int i = 0; i < ApiServlet.defaultSettings.length; i += 2) {
            if (config.getValue(Config.OPTIONS, Config.GENERAL, ApiServlet.defaultSettings[i], null) == null)
                config.setValue(Config.OPTIONS, Config.GENERAL, ApiServlet.defaultSettings[i], ApiServlet.defaultSettings[i + 1]);
        }
        // setValue creates the entry with a placeholder key and clear() then empties it, so the
        // saved JSON holds an empty target entry.
        if (config.getEntry(Config.CONNECTIONS, Config.TARGET) == null) {
            config.setValue(Config.CONNECTIONS, Config.TARGET, "host", "");
            config.getEntry(Config.CONNECTIONS, Config.TARGET).clear();
        }
        config.save();

        // web_port defaults to 8080; a non-numeric value makes parseInt throw before the server is
        // created.
        Server server = new Server(Integer.parseInt(config.getValue(Config.OPTIONS, Config.GENERAL, "web_port", "8080")));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new ApiServlet()), "/api/*");
        server.setHandler(context);
        server.start();
    }
}

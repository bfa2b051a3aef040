/*
 * Supplies the framework with exactly one RequestHandler, tagged with the identify string
 * "ghw.request"; the property map it receives is not read.
 */
package com.solritia.android.framework.request;

import com.solritia.android.framework.IGHWHandler;
import com.solritia.android.framework.IHandlerGenerator;

import java.util.ArrayList;
import java.util.HashMap;

public class RequestHandlerGenerator implements IHandlerGenerator {
    @Override
    public ArrayList<IGHWHandler> generator(HashMap<String, String> property) {
        ArrayList<IGHWHandler> results = new ArrayList<IGHWHandler>();
        RequestHandler handler = new RequestHandler();
        handler.setIdentify("ghw.request");
        results.add(handler);
        return results;
    }
}

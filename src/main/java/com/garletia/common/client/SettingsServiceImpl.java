package com.garletia.common.client;

import java.util.Map;

import org.mule.galaxy.ee.common.rpc.SettingsService;

public class SettingsServiceImpl implements SettingsService {

    @Override
    public Map<String, String> getProperties(final Category category) {
        return null;
    }

    @Override
    public String getProperty(final Category category,
                              final String property) {
        return null;
    }

    @Override
    public void setProperty(final Category category,
                            final String property,
                            final String value) {
    }
}

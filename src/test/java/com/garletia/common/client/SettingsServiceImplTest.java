/*
 * Checks that the settings service keeps string properties per category and name: a later set
 * replaces the earlier value, the same name in two categories holds separate values, getProperties
 * returns just one category's entries, and an unknown name reads as null.
 */
package com.garletia.common.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garletia.console.TestConsole;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.galaxy.ee.common.rpc.SettingsService;
import org.mule.galaxy.ee.common.rpc.SettingsService.Category;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SettingsServiceImplTest {

    private static ClassPathXmlApplicationContext context;

    @BeforeClass
    public static void start() throws Exception {
        context = TestConsole.start();
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void propertiesAreKeptPerCategoryAcrossSessions() {
        SettingsService settings = (SettingsService) context.getBean("settingsService");
        settings.setProperty(Category.EMAIL, "smtp.host", "127.0.0.1");
        settings.setProperty(Category.EMAIL, "smtp.port", "25");
        // Overwrites the "25" set just before, so "2525" is what must be read back.
        settings.setProperty(Category.EMAIL, "smtp.port", "2525");
        settings.setProperty(Category.GENERAL, "smtp.host", "other");

        // each call works in a session of its own, so what is read was saved by an earlier session
        assertEquals("2525", settings.getProperty(Category.EMAIL, "smtp.port"));
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("smtp.host", "127.0.0.1");
        expected.put("smtp.port", "2525");
        // The EMAIL map holds exactly its two entries and nothing from GENERAL.
        assertEquals(expected, settings.getProperties(Category.EMAIL));
        assertEquals("other", settings.getProperty(Category.GENERAL, "smtp.host"));
        assertNull(settings.getProperty(Category.GENERAL, "unknown"));
    }
}

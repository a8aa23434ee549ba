package com.garletia.console.alert;

import org.mule.galaxy.Dao;

/**
 * Stores AlertDestination objects. Saving or deleting one reinstalls or uninstalls the
 * notifications that name it.
 */
public interface AlertDestinationDao extends Dao<AlertDestination> {

}

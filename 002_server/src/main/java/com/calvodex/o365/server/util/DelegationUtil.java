package com.calvodex.o365.server.util;

import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;

import java.util.Collection;
import java.util.Map;

/**
 * Checks of the menus delegated to a help desk technician.
 */
public class DelegationUtil {

	/** Whether the user may open the menu for any account. */
	public static boolean isMenuAllowedForUser(Long userId, String menuName) {
		// The default admin is allowed every menu without looking up delegation.
		if (RoleHandler.isDefaultAdmin(userId)) {
			return true;
		}
		// True when the menu is delegated for at least one account.
		for (Map.Entry<Long, ? extends Collection<String>> entry : HDTAuthObject.getHDTAuthObject(userId).accountVsMenus.entrySet()) {
			if (entry.getValue().contains(menuName)) {
				return true;
			}
		}
		return false;
	}

	/** Whether the user may open the menu for the account (or for all accounts, key -1). */
	public static boolean isMenuAllowedForUser(Long userId, long accountId, String menuName) {
		if (RoleHandler.isDefaultAdmin(userId)) {
			return true;
		}
		Map<Long, ? extends Collection<String>> menus = HDTAuthObject.getHDTAuthObject(userId).accountVsMenus;
		// Key -1 grants the menu on every account, in addition to any per-account entry.
		return (menus.containsKey(accountId) && menus.get(accountId).contains(menuName)) || (menus.containsKey(-1L) && menus.get(-1L).contains(menuName));
	}
}

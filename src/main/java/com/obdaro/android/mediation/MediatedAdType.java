/*
 * Mediated ad types, each with a string id, plus a reverse lookup from id to type.
 */
package com.obdaro.android.mediation;

import java.util.EnumSet;
import java.util.HashMap;

public enum MediatedAdType {
	BANNER("1");

	/**
	 * Built once by the static block after the constants exist, and read-only afterwards.
	 */
	private static final HashMap<String, MediatedAdType> vList = new HashMap<String, MediatedAdType>();

	private String id;
	static {
        for (MediatedAdType e : EnumSet.allOf(MediatedAdType.class)) {
            vList.put(e.getId(), e);
        }
    }

	private MediatedAdType(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * instance("1") returns BANNER, and any unknown id returns null.
	 */
	public static MediatedAdType instance(String id) {
		return vList.get(id);
	}
}

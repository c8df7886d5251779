/*
 * Gives each stream item a string id, plus optional capabilities for wide layout, self-removal,
 * removal by another object and a guarding direction.
 */
package com.ixrotor.android.mln.streams.adapter;

public interface StreamData {
	String getId();

	interface Spannable {
		boolean isWide();
	}

	interface Flexible extends Spannable {
		void setWide(boolean isWide);
		boolean isFlexible();
	}

	interface Removable {
		void removeSelf();
	}

	interface Remover {
		void remove(StreamData data);
	}

	interface Guardable {

		enum Direction { NONE, PREVIOUS, NEXT, ALL }

		Direction getGuardingDirection();

	}

}

package com.quavaren.relevantradio.data;

import java.util.Date;

/**
 * Items with dates.
 */
public interface DatedItem {
	public Date getDate();
}

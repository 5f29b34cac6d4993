/*
 * Mutable holder for one page of results: the item list starts as an empty LinkedList, while page
 * and total stay null until their setters are called.
 */
package com.cylavik.util;

import java.util.LinkedList;
import java.util.List;

public class PagedList {
	protected List items = new LinkedList();
	protected Integer page = null;
	protected Integer total = null;

	public void setItems(List items) {
		this.items = items;
	}
	
	public List getItems() {
		return this.items;
	}

	public Integer getPage() {
		return this.page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public Integer getTotal() {
		return this.total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}

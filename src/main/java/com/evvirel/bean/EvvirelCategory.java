/*
 * Describes one catalogue category with an id, name, free-love flag and image URL, and can hold
 * child categories of the same type, forming a tree.
 */
package com.evvirel.bean;

import java.util.ArrayList;

public class EvvirelCategory {
	private int categoryId;
	private String categoryName;
	private boolean isFreeLove = false;
	/**
	 * Null unless setSubCatList is called; neither constructor sets it, so code walking the tree
	 * must treat null as no children.
	 */
	private ArrayList<EvvirelCategory> subCatList;
	private String imageUrl = "";

	public EvvirelCategory() {

	}

	/**
	 * Sets only id and name; the no-arg constructor leaves the name null.
	 */
	public EvvirelCategory(int categoryId, String categoryName) {
		this.categoryId = categoryId;
		this.categoryName = categoryName;
	}

	public ArrayList<EvvirelCategory> getSubCatList() {
		return subCatList;
	}

	public void setSubCatList(ArrayList<EvvirelCategory> subCatList) {
		this.subCatList = subCatList;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public boolean isFreeLove() {
		return isFreeLove;
	}

	public void setFreeLove(boolean isFreeLove) {
		this.isFreeLove = isFreeLove;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

}

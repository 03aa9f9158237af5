package com.evvirel.bean;

/**
 * Greeting card template. hexcolor is derived once in the constructor and is not updated by
 * setBackgroundColor.
 */
public class EvvirelGreetingCard {
	private int cardId, catId, templateId, backgroundColor;
	private String cardMessage = "", userMessage = "", hexcolor = "";
	/**
	 * The defaults are position 0 and category id 1 until set.
	 */
	private int selectedCatPosition = 0, selectedCategoryId = 1;

	/**
	 * Builds a card and derives its hex colour string from the background
	 * colour, dropping the alpha byte.
	 */
	public EvvirelGreetingCard(int cardId, int catId, int templateId,
			String cardMessage, int backgroundColor) {
		this.setCardId(cardId);
		this.setCatId(catId);
		this.setTemplateId(templateId);
		this.setCardMessage(cardMessage);
		this.setBackgroundColor(backgroundColor);
		// toHexString gives two's-complement hex, and substring(2) drops the first two digits,
		// which are the alpha byte. Example: 0xFF3366CC gives "ff3366cc", then "#3366cc". This
		// assumes an 8-digit string, meaning alpha of at least 0x10. Fewer digits drop colour
		// digits, and fewer than 2 throws.
		this.setHexcolor("#"
				+ Integer.toHexString(this.getBackgroundColor()).substring(2));
	}

	/**
	 * @return the cardId
	 */
	public int getCardId() {
		return cardId;
	}

	/**
	 * @param cardId
	 *            the cardId to set
	 */
	public void setCardId(int cardId) {
		this.cardId = cardId;
	}

	/**
	 * @return the catId
	 */
	public int getCatId() {
		return catId;
	}

	/**
	 * @param catId
	 *            the catId to set
	 */
	public void setCatId(int catId) {
		this.catId = catId;
	}

	/**
	 * @return the templateId
	 */
	public int getTemplateId() {
		return templateId;
	}

	/**
	 * @param templateId
	 *            the templateId to set
	 */
	public void setTemplateId(int templateId) {
		this.templateId = templateId;
	}

	/**
	 * @return the cardMessage
	 */
	public String getCardMessage() {
		return cardMessage;
	}

	/**
	 * @param cardMessage
	 *            the cardMessage to set
	 */
	public void setCardMessage(String cardMessage) {
		this.cardMessage = cardMessage;
	}

	/**
	 * @return the backgroundColor
	 */
	public int getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * @param backgroundColor
	 *            the backgroundColor to set
	 */
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	/**
	 * @return the selectedCatPosition
	 */
	public int getSelectedCatPosition() {
		return selectedCatPosition;
	}

	/**
	 * @param selectedCatPosition
	 *            the selectedCatPosition to set
	 */
	public void setSelectedCatPosition(int selectedCatPosition) {
		this.selectedCatPosition = selectedCatPosition;
	}

	/**
	 * @return the selectedCategoryId
	 */
	public int getSelectedCategoryId() {
		return selectedCategoryId;
	}

	/**
	 * @param selectedCategoryId
	 *            the selectedCategoryId to set
	 */
	public void setSelectedCategoryId(int selectedCategoryId) {
		this.selectedCategoryId = selectedCategoryId;
	}

	/**
	 * @return the userMessage
	 */
	public String getUserMessage() {
		return userMessage;
	}

	/**
	 * @param userMessage
	 *            the userMessage to set
	 */
	public void setUserMessage(String userMessage) {
		this.userMessage = userMessage;
	}

	/**
	 * @return the hexcolor
	 */
	public String getHexcolor() {
		return hexcolor;
	}

	/**
	 * @param hexcolor
	 *            the hexcolor to set
	 */
	public void setHexcolor(String hexcolor) {
		this.hexcolor = hexcolor;
	}

}

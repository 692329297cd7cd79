package com.landelix.networkin.contentprovider;

/**
 * HTML fragments shared by the list content providers. Each opening div here must be matched by
 * exactly one CLOSE_DIV when appended.
 */
public class HTMLTags {

	
	/** The root div for every user */
	static final String ROOT_DIV = "<div style=\"padding-top:4px\">";
	
	/** The div containing the main text part */
	static final String MAIN_TEXT_DIV = "<div style=\"font-size:16px\">";
	
	/** The div containing the headline part */
	static final String HEADLINE_DIV = "<div class=\"izEllipsis\" style=\"font-size:12px;padding-top:2px;color:#333;\">";
	
	/** The div containing the timestamp for the last seen */
	static final String TIMESTAMP_DIV = "<div style=\"color:#666;font-size:11px;padding-top:2px;padding-bottom:5px;\">";
	
	/** The string for closing a div */
	static final String CLOSE_DIV = "</div>";
	
	/** The bullet char */
	static final String BULLET_CHAR = " \u2022 ";
	
}

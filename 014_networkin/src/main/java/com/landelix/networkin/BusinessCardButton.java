/*
 * Action button shown on a business card, picked from contact state.
 */
package com.landelix.networkin;

public enum BusinessCardButton {
    INVITE,
    PENDING,
    REMOVE,
    LATER,
}

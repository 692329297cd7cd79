/*
 * An immutable holder of one user's profile, filled once by the constructor. It derives a
 * formatted name when none is given and keeps its own copy of the picture array, so later changes
 * to the caller's array don't show here.
 */
package com.galvedor.user;

/**
 * Profile of a user as given by an authentication provider (e.g. an OAuth service) or entered at sign-up.
 */
public class UserProfileInfo {

	/** The ID of the user at the provider. */
	public final String id;
	public final String title;
	public final String formattedName;
	public final String firstName;
	public final String middleName;
	public final String lastName;
	public final String email;
	public final String phone;
	public final String country;
	public final String language;
	public final ProfilePictureInfo[] pictures;

	public UserProfileInfo(String id, String title, String formattedName, String firstName, String middleName, String lastName,
			String email, String phone, String country, String language, ProfilePictureInfo[] pictures) {
		this.id = id;
		this.title = title;
		this.firstName = firstName;
		this.middleName = middleName;
		this.lastName = lastName;
		// Only a null formattedName is derived; an empty one is kept as is. Example: "Ann", null,
		// "Lee" gives "Ann Lee".
		this.formattedName = formattedName != null ? formattedName : joinName(firstName, middleName, lastName);
		this.email = email;
		this.phone = phone;
		this.country = country;
		this.language = language;
		// The copy is shallow: the array is new, the ProfilePictureInfo objects are shared. A null
		// array becomes an empty one, so pictures is never null.
		this.pictures = pictures != null ? pictures.clone() : new ProfilePictureInfo[0];
	}

	/**
	 * Parts that are null or empty are skipped, and single spaces go only between kept parts; when
	 * no part is kept the result is null, not "".
	 */
	private static String joinName(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (part != null && !part.isEmpty()) {
				if (sb.length() > 0)
					sb.append(' ');
				sb.append(part);
			}
		}
		return sb.length() > 0 ? sb.toString() : null;
	}
}

/*
 * Holds a server application's distribution settings as properties of a container: the destination
 * Jar, which other Modules to include, and switches for building the Jar. Each setting is read and
 * written through the container's string and boolean accessors under the key constants declared
 * below, and each flag or ID gets a default when read. Only the project directory is a plain
 * field, taken from the file the settings were loaded from.
 */
package com.galvedor.server.app.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

import java.io.File;
import java.util.Locale;

public class ServerAppDistributionProps extends PropCnr {
	//Keys
	public static final String DESTINATION_JAR = "destJar";
	public static final String OTHER_MODULES = "modules";
	public static final String INCLUDE_EXTERNALS = "includeExternals";
	public static final String JAR_SIGN = "jarSign";
	public static final String JAR_SEAL = "jarSeal";
	public static final String JAR_COMPRESSION = "jarCompression";
	public static final String JAR_OBFUSCATION = "jarObfuscation";
	public static final String INCLUDE_APP_SOURCE = "includeAppSource";
	public static final String GROUP_ID = "groupID";
	public static final String DEVELOPER_ID = "developerID";
	public static final String APP_ID = "appID";
	public static final String REGISTER_APP = "registerApp";
    //Runtime settings
	protected File projectDir;
	
	//Runtime
	public void setLoadedFile(File file) {
		// The directory holding the loaded file, not the file itself; it is not stored as a
		// property.
		this.projectDir = file.getParentFile();
	}
	
	public File getProjectDir() {
		return this.projectDir;
	}

	//Constructors/Cloning
	public ServerAppDistributionProps() {
		super();
	}

	public ServerAppDistributionProps(Atom props) {
		super(props);
	}

	@Override
	public ServerAppDistributionProps clone() {
		try {
			return (ServerAppDistributionProps) super.clone();
		} catch (CloneNotSupportedException e) {
			// Clone failure is not expected here, so it surfaces as an error instead of a checked
			// exception.
			throw new InternalError("Shouldn't be", e);
		}
	}

	//Target
	public void setName(String name) {
		// Null is stored as an empty string, and getName likewise never returns null.
		this.setString(Atom.NAME, name != null ? name : "");
	}

    public String getName() {
		String x = this.getString(Atom.NAME);
		return x != null ? x : "";
	}

    public void setDescription(String desc) {
		// A null description removes the property instead of storing null.
		if (desc == null)
			this.removeProp2(Atom.DESCR);
		else
			this.setString(Atom.DESCR, desc);
    }

	public String getDescription() {
		return this.getString(Atom.DESCR);
	}

    public void setDestinationJar(String jar) {
		this.setString(DESTINATION_JAR, jar);
    }

    public String getDestinationJar() {
		return this.getString(DESTINATION_JAR);
	}

    public boolean doJarSign() {
		// Signing defaults to on when the key is absent.
		return this.getBool(JAR_SIGN, true);
    }

    public void setJarSign(boolean on) {
    	this.setBool(JAR_SIGN, on);
    }

    public boolean doJarSeal() {
		return this.getBool(JAR_SEAL, true);
    }

    public void setJarSeal(boolean on) {
    	this.setBool(JAR_SEAL, on);
    }

    public boolean doJarCompression() {
		return this.getBool(JAR_COMPRESSION,true);
    }

    public void setJarCompression(boolean on) {
    	this.setBool(JAR_COMPRESSION, on);
    }

    public boolean doJarObfuscation() {
		return this.getBool(JAR_OBFUSCATION, false);
    }

    public void setJarObfuscation(boolean on) {
    	this.setBool(JAR_OBFUSCATION, on);
    }

    public boolean doIncludeExternals() {
	    return this.getBool(INCLUDE_EXTERNALS, true);
    }

    public void setIncludeExternals(boolean on) {
    	this.setBool(INCLUDE_EXTERNALS, on);
    }

    public boolean doIncludeAppSource() {
    	return this.getBool(INCLUDE_APP_SOURCE, false);
    }

    public void setIncludeAppSource(boolean on) {
    	this.setBool(INCLUDE_APP_SOURCE, on);
    }

    public void setOtherModules(String[] array) {
		// A null or empty array removes the key, so getOtherModules then returns an empty array.
		if (array == null || array.length == 0)
			this.removeProp2(OTHER_MODULES);
		else
			this.setString(OTHER_MODULES, String.join(",", array));
    }

    public String[] getOtherModules() {
		String list = this.getString(OTHER_MODULES);
		// Stored as one comma-joined string: {"a","b"} is saved as "a,b" and split back into two
		// names.
		return list != null ? list.split(",") : new String[0];
    }
    
	public String getGroupID() {
		// IDs default to "" and are lowercased with an English locale, so the result does not
		// depend on the server's default locale.
		return this.getString(GROUP_ID, "").toLowerCase(Locale.ENGLISH);
	}

	public String getDeveloperID() {
		return this.getString(DEVELOPER_ID, "").toLowerCase(Locale.ENGLISH);
	}

	public String getAppID() {
		return this.getString(APP_ID, "").toLowerCase(Locale.ENGLISH);
	}

	public boolean doRegisterApp() {
		// Registration defaults to off when the key is absent.
		return this.getBool(REGISTER_APP, false);
	}
}

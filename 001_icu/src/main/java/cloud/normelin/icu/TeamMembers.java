/*
 * Builds a fixed roster of team members from a flat string table once, creating each one through
 * TeamMember.create with a database connection and a set of group memberships, and exposes them as
 * read-only maps keyed by prefixed user name. A single shared instance is built by initialize and
 * then fetched by getInstance, so initialize must run first. The constructor walks the table,
 * switching to the next group map at each null marker, and picks memberships from the group
 * position and a leading exclamation mark on the user entry.
 */
package cloud.normelin.icu;

import com.galvedor.NotFoundException;
import com.galvedor.server.db.GroupInfo;
import com.galvedor.server.user.UserAuthentication;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

class TeamMembers {

	private static TeamMembers singleton;

	/**
	 * Only the first call builds the roster; later calls return the existing instance and ignore
	 * their arguments. Synchronization keeps two concurrent first calls from building two rosters.
	 */
	static synchronized TeamMembers initialize(Connection conn, GroupInfo adminGroup, GroupInfo teamGroup) throws SQLException, NotFoundException {
		if (singleton == null) singleton = new TeamMembers(conn, adminGroup, teamGroup);
		return singleton;
	}

	static synchronized TeamMembers getInstance() {
		// Throws instead of returning null, so any caller reached before initialize fails at once.
		if (singleton == null) throw new InternalError("Shouldn't be: TeamMembers not previously initialized!");
		return singleton;
	}

	/**
	 * Every member in table order, including those listed before the first group marker, keyed by
	 * the "icu-" prefixed user name.
	 */
	final Map<String, TeamMember> all;
	/**
	 * These three fields hold the same wrappers as groups[0], groups[1] and groups[2]; note that
	 * island is index 1 and onboard index 2, following the table order.
	 */
	final Map<String, TeamMember> leadership;
	final Map<String, TeamMember> onboard;
	final Map<String, TeamMember> island;

	/**
	 * Group titles by index, filled as the constructor meets each null marker; index g matches
	 * groups[g].
	 */
	private final String [] groups_EN = new String[3];
	private final String [] groups_FR = new String[3];

	/**
	 * Raw array type because a generic array can't be created directly; LinkedHashMap keeps table
	 * order. The constructor replaces each slot with an unmodifiable wrapper once filling is done.
	 */
	final Map<String, TeamMember> [] groups = new Map[] {
		new LinkedHashMap<>(),
		new LinkedHashMap<>(),
		new LinkedHashMap<>()
	};

	// Entries: name, user, description EN, description FR, e-mail.
	// A null name starts a group followed by its EN and FR titles.
	private static final String [] definitions = {
		"Support NORTHWIND",
		"supportn",
		"Northwind SARL company",
		"Société Northwind SARL",
		"support@northwind.example",

		"Adam NORTHWIND",
		"adamn",
		"CTO Northwind SARL",
		"DSI Northwind SARL",
		"adam@northwind.example",

		"Beatrice NORTHWIND",
		"beatricen",
		"CEO Northwind SARL",
		"PDG Northwind SARL",
		"beatrice@northwind.example",

		"Celine NORTHWIND",
		"celinen",
		"Northwind SARL",
		"Northwind SARL",
		"celine@northwind.example",

		"Diane FOSTER",
		"dianef",
		"Greenleaf Nature Trust",
		"Greenleaf Nature Trust",
		"diane@greenleaftrust.example",

		"Eric MARTEL",
		"ericm",
		"Blue Tide NGO",
		"Blue Tide NGO",
		"eric.martel@bluetide.example",

		// 2024 HENDERSON
		null,
		"Expedition leadership team",
		"Équipe de direction de l'expédition",
		"Frank GARNER",
		"!frankg",
		"Greenleaf Nature Trust (GNT) – Executive Director & Founder\n2024 Henderson Cleanup Team Leader & Senior Advisor to Blue Tide\n2019 Henderson Cleanup Team Leader\nThe Explorers Club MN ’12",
		"Greenleaf Nature Trust (GNT) – Directeur exécutif et fondateur\nChef d’équipe de nettoyage d’Henderson 2024 et conseiller principal de Blue Tide\nChef d’équipe de nettoyage d’Henderson 2019\nThe Explorers Club MN ’12",
		"frank@greenleaftrust.example",

		"Gilles RENAUD",
		"!gillesr",
		"Blue Tide Co-founder\n2024 Henderson Expedition Leader\nThe Explorers Club MI ’23",
		"Co-fondateur de Blue Tide\n2024 Chef de l’expédition Henderson\nThe Explorers Club MI ’23",
		"gilles.renaud@bluetide.example",

		"Hugo LAMBERT",
		"!hugol",
		"Blue Tide Co-founder\n2024 Henderson Communications Leader",
		"Co-fondateur de Blue Tide\nLeader des communications Henderson 2024",
		"hugo.lambert@bluetide.example",

		"Ines MOREAU",
		"!inesm",
		"2024 Henderson Expedition Preparation Leader",
		"Chef de la préparation de l’expédition Henderson 2024",
		null,

		// HENDERSON EXPEDITION
		null,
		"THE TEAM ON THE ISLAND",
		"L'ÉQUIPE SUR L'ÎLE",
		"Jules FABRE",
		"julesf",
		"Cleanup Team",
		"Équipe de nettoyage",
		null,

		"Karine ROUX",
		"kariner",
		"Cleanup Team",
		"Équipe de nettoyage",
		null,

		"Louis PERRIN",
		"louisp",
		"Accident and emergency doctor",
		"Médecin des accidents et des urgences",
		null,

		"Inhabitant of Pitcairn",
		"inhabitant",
		"Guide in Henderson",
		"Guide à Henderson",
		null,

		"Mathieu GIRARD",
		"mathieug",
		"French Movie maker",
		"Réalisateur français",
		null,

		"Nicolas BLANC",
		"nicolasb",
		"French Media Man",
		"Homme de médias français",
		null,

		"Olga Visser",
		"olgav",
		"PhD, Plastic Pollution Scientist",
		"PhD, scientifique de la pollution plastique",
		"olga@greenleaftrust.example",

		"Photographer",
		"photographer",
		"2024 Henderson Expedition Photographer",
		"Photographe de l’expédition Henderson 2024",
		null,

		// ONBOARD
		null,
		"_THE TEAM ON BOARD",
		"L’ÉQUIPE À BORD",
		"Pascal MERCIER",
		"pascalm",
		"Captain 1 of M/V Blue Tide\nOnboard and partially ashore",
		"Capitaine 1 du M/V Blue Tide\nÀ bord et partiellement à terre",
		null,

		"Remi CARON",
		"remic",
		"Captain 2 of M/V Blue Tide",
		"Capitaine 2 du M/V Blue Tide",
		null,

		"Sylvain DUPUIS",
		"sylvaind",
		"Chief Mate of M/V Blue Tide",
		"Second en chef du M/V Blue Tide",
		null,

		"Thierry BARON",
		"thierryb",
		"Second Mate of M/V Blue Tide",
		"Second du M/V Blue Tide",
		null,

		"Ugo FONTAINE",
		"ugof",
		"Chief Mechanical",
		"Chef mécanique",
		null,

		"Victor NOEL",
		"victorn",
		"Second Mechanical",
		"Deuxième Mécanique",
		null,

		"William HUET",
		"williamh",
		"Recycling expert\nOnboard and partially ashore",
		"Expert en recyclage\nÀ bord et partiellement à terre",
		null,

		"Xavier LEROY",
		"xavierl",
		"Recycling technician\nOnboard and partially ashore",
		"Technicien en recyclage\nÀ bord et partiellement à terre",
		null,

		"Yves COLIN",
		"yvesc",
		"Seaman",
		"Marin",
		null,

		"Zacharie MAREC",
		"zachariem",
		"Bosco of M/V Blue Tide",
		"Bosco du M/V Blue Tide",
		null,

		"Alain VIDAL",
		"alainv",
		"Sailor",
		"Marin",
		null,

		"Bruno GAUTIER",
		"brunog",
		"Cook",
		"Cuisiner",
		null,

		"Cyril PONS",
		"cyrilp",
		"Skipper of Tai Koko Sailing Vessel",
		"Skipper du voilier Tai Koko",
		null,
	};

	private TeamMembers(Connection conn, GroupInfo adminGroup, GroupInfo teamGroup) throws SQLException, NotFoundException {

		// Members listed before the first group also join the Administrators group
		GroupInfo [] groupInfos = new GroupInfo [] { GroupInfo.getGroup(conn, "Administrators"), adminGroup, teamGroup };
		// Inside a group, "!" entries get adminGroup and teamGroup and all others only teamGroup;
		// before the first marker groupInfos keeps the three-element set that includes
		// "Administrators".
		GroupInfo [] adminInfos = new GroupInfo [] { adminGroup, teamGroup };
		GroupInfo [] teamInfos = new GroupInfo [] { teamGroup };

		UserAuthentication userAuth = UserAuthentication.getInstance();

		Map<String, TeamMember> all = new LinkedHashMap<>();
		Map<String, TeamMember> addGroup = null;

		// A member consumes five entries and a marker three (null, EN title, FR title); for
		// example the first member reads indexes 0 to 4. g counts markers seen, indexing
		// groups_EN, groups_FR and groups together.
		for (int i = 0, l = definitions.length, g = 0; i < l;) {
			String name = definitions[i++];
			if (name == null) {
				groups_EN[g] = definitions[i++];
				groups_FR[g] = definitions[i++];
				addGroup = groups[g++];
				continue;
			}

			String user = definitions[i++];
			String descr_EN = definitions[i++];
			String descr_FR = definitions[i++];
			String email = definitions[i++];

			// Once a group has started, groupInfos is reassigned for every entry, so the initial
			// set with "Administrators" is never used again.
			if (addGroup != null) {
				// Leadership is also member of administrators
				if (user.startsWith("!")) {
					groupInfos = adminInfos;
					// Strips the marker, so "!frankg" becomes "frankg" and then "icu-frankg"
					// below.
					user = user.substring(1);
				} else {
					groupInfos = teamInfos;
				}
			}

			// The prefix is applied after the "!" check, so the stored key never contains the
			// marker.
			user = "icu-" + user;

			TeamMember teamMember = TeamMember.create(conn, userAuth, name, user, descr_EN, descr_FR, email, groupInfos);

			// A repeated user name would replace the earlier entry in the map, though
			// TeamMember.create has already run for both.
			all.put(user, teamMember);
			if (addGroup != null)
				addGroup.put(user, teamMember);
		}

		// Wrapped so callers can't alter the roster; the local map is not referenced anywhere
		// else.
		this.all = Collections.unmodifiableMap(all);
		groups[0] = leadership = Collections.unmodifiableMap(groups[0]);
		groups[1] = island = Collections.unmodifiableMap(groups[1]);
		groups[2] = onboard = Collections.unmodifiableMap(groups[2]);
	}
}

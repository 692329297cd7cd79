package com.galvedor.server.gyro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.galvedor.Loggers;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIImage;
import com.galvedor.prop.vs.VSField;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Pokémon GO IV calculator (jobs 63, 64): NonUIClient sessions of the module project 015_UI/project.
 */
class PokemonSessionTest {

    @Test
    void theListLinksToTheDetails(@TempDir Path dir) throws Exception {
        // Each test runs one scenario of main, named by the second argument, in a JVM of its own.
        SampleAppSession.run(PokemonSessionTest.class, dir.toString(), "list");
    }

    @Test
    void theCalculatorsChangeTheirImagesOnASelection(@TempDir Path dir) throws Exception {
        SampleAppSession.run(PokemonSessionTest.class, dir.toString(), "calculators");
    }

    @Test
    void thePanelsTakeTheLanguageOfTheApp(@TempDir Path dir) throws Exception {
        SampleAppSession.run(PokemonSessionTest.class, dir.toString(), "language");
    }

    public static void main(String[] args) {
        int exitCode = 1;
        try {
            Loggers.setRedirector(null);
            SampleAppSession session = new SampleAppSession(Paths.get(args[0]), "pokemon", "015_UI/project", "en");
            switch (args[1]) {
            case "list" -> list(session);
            case "calculators" -> calculators(session);
            case "language" -> language(session);
            // An unknown scenario name throws, so the JVM exits with 1.
            default -> throw new IllegalArgumentException(args[1]);
            }
            // Reached only when the scenario passes. A failure halts the JVM without stopping the
            // session.
            session.stop();
            exitCode = 0;
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
        System.out.flush();
        Runtime.getRuntime().halt(exitCode);
    }

    /**
     * The VirtualSpace's name contains spaces. References to its components are VS followed by "/"
     * and the component name.
     */
    private static final String MODULE = "Pokemon GO IV Calculator:/", VS = MODULE + "vs/Pokemon GO IV Calculator";

    /**
     * The list shows the 150 pokémon; a name's link and an icon (focused, then actioned) show the details of the chosen
     * pokémon: its number, one or two types, its quick and charged moves with the images of their types.
     */
    private static void list(SampleAppSession session) throws Exception {
        // The label's text carries a part in braces before the name. The greedy pattern removes
        // everything from the first "{" to the last "}", so "{…}Mewtwo" becomes "Mewtwo".
        assertEquals("Mewtwo", session.waitFor("LABEL_150").getText().replaceAll("\\{.*\\}", ""), "the name linking to the details");
        // Only images named IMG_ are counted, one per pokémon.
        assertEquals(150, Stream.of(session.root.getAllProps(UIImage.class)).filter(image -> image.getPropName().startsWith("IMG_")).count());
        // Icon numbers are padded to three digits, so IMG_25 shows pokemon_icon_025_00.
        assertEquals(MODULE + "image/pokemons/pokemon_icon_025_00", image(session.find("IMG_25")));
        session.link("LABEL_25", VS + "/PokemonDetails");
        assertDetails(session, "025", "Electric", "", "Thunder Shock electric, Quick Attack normal", "Discharge electric, Thunderbolt electric, Wild Charge electric");

        session.link("listLink", VS);
        UIComp icon = session.waitFor("IMG_6");
        session.event(icon, UIComp.REMOTE_FOCUS_EVENT, null);
        // The details are shown on the action that follows the focus.
        session.event(icon, UIComp.REMOTE_ACTION_EVENT, null);
        assertDetails(session, "006", "Fire", "Flying", "Fire Spin fire, Air Slash flying", "Fire Blast fire, Dragon Claw dragon, Overheat fire");
    }

    /**
     * On a tablet (landscape), whose list shows the first 12 pokémon. The raid boss: the badge chosen shows its image;
     * the boss (Mewtwo when none) its icon and the weathers that boost its types, the second one only if it differs.
     * The IV calculator: the pokémon in dex order and the team; the CP calculator: the 70 pokémon that evolve, Eevee
     * once. Each combo box shows its choices.
     */
    private static void calculators(SampleAppSession session) throws Exception {
        session.waitFor("LABEL_150");
        // After the screen event, the list shrinks to 12 pokémon. The wait also requires LABEL_13
        // to be gone, so it does not pass on the old list.
        session.screen(1024, 768, "landscape-primary");
        SampleAppSession.waitFor(() -> session.find("LABEL_12") != null && session.find("LABEL_13") == null, "the tablet's list");
        session.link("raidBossLink", VS + "/RaidBoss");
        session.waitFor("badgeCombo");
        // The tablet's raid boss panel has no "Center" component.
        assertNull(session.find("Center"), "the tablet's raid boss panel");
        select(session, "badgeCombo", 3, "None");
        assertImage(session, "badgeImage", "others/badges/badge_lv0");
        select(session, "pokemonCombo", 6, "Zapdos");
        assertBoss(session, "145", "rainy", "windy");
        select(session, "pokemonCombo", 8, "Dragonite");
        // Dragonite's boosting weathers do not differ, so the second weather is hidden.
        assertBoss(session, "149", "windy", null);
        select(session, "pokemonCombo", 5, "Articuno");
        assertBoss(session, "144", "snow", "windy");
        // Selecting nothing (-1, "") falls back to Mewtwo, number 150.
        select(session, "pokemonCombo", -1, "");
        assertBoss(session, "150", "windy", null);

        session.link("listLink", VS);
        session.link("ivLink", VS + "/IVCalculator");
        session.waitFor("teamCombo");
        select(session, "pokemonCombo", 24, "Pikachu");
        assertImage(session, "pokemonImage", "pokemons/pokemon_icon_025_00");
        select(session, "teamCombo", 1, "Mystic");
        assertImage(session, "teamImage", "others/teams/team_blue");

        session.link("listLink", VS);
        session.link("cpLink", VS + "/CPCalculator");
        SampleAppSession.waitFor(() -> session.find("teamCombo") == null && session.find("gridContainer") != null, "the CP calculator");
        assertEquals(70, session.find("pokemonCombo").getProp(Atom.ROWS, PropCnr.class).getPropCount());
        // Eevee appears once, so index 66 is Omanyte (138) and not a second Eevee.
        select(session, "pokemonCombo", 65, "Eevee");
        assertImage(session, "pokemonImage", "pokemons/pokemon_icon_133_00");
        select(session, "pokemonCombo", 66, "Omanyte");
        assertImage(session, "pokemonImage", "pokemons/pokemon_icon_138_00");
    }

    /**
     * The language of the app, French, is the locale that a panel sets on the client when it connects: the panels
     * shown then show the French names, also as the choices of the raid boss, chosen by its French name.
     */
    private static void language(SampleAppSession session) throws Exception {
        session.waitFor("LABEL_150");
        ((VSField)session.appSession().getRuntimePropFromReference(VS + "/language")).set_String("French");
        // Showing a panel is what sets the new locale on the client.
        session.link("LABEL_4", VS + "/PokemonDetails");
        EnvProps environment = session.root.getProp(Atom.ENV, EnvProps.class);
        SampleAppSession.waitFor(() -> "fr".equals(environment.getLanguageCode()), "the locale of the client");
        session.link("listLink", VS);
        // The label is looked up again because it is absent while the list panel is being shown.
        SampleAppSession.waitFor(() -> session.find("LABEL_4") != null && session.find("LABEL_4").getText().endsWith("Salamèche"), "the French list");
        session.link("LABEL_4", VS + "/PokemonDetails");
        // Types and moves show French names, but move types come from image file names, which stay
        // English.
        assertDetails(session, "004", "Feu", "", "Flammèche fire, Griffe normal", "Nitrocharge fire, Rebondifeu fire, Lance-Flammes fire");
        session.link("listLink", VS);
        session.link("raidBossLink", VS + "/RaidBoss");
        select(session, "pokemonCombo", 6, "Électhor");
        assertBoss(session, "145", "rainy", "windy");
    }

    /** The client selects the item of a combo box of the panel shown that it shows at an index with a text (-1 and "": none). */
    private static void select(SampleAppSession session, String combo, int index, String text) throws InterruptedException {
        // The row's text is checked first, so a shifted list fails here instead of selecting
        // another pokémon.
        if (index >= 0)
            assertEquals(text, session.waitFor(combo).getProp(Atom.ROWS, PropCnr.class).getProp(index, KStringProp.class).getPropValue().getRawPLAINString());
        PropCnr parameters = new PropCnr(Atom.EVENT);
        // The event carries both the index and the text of the choice.
        parameters.setInt(Atom.SELECTED, index);
        parameters.setString(Atom.TEXT, text);
        session.event(session.waitFor(combo), UIComp.REMOTE_SELECTION_EVENT, parameters);
    }

    private static void assertImage(SampleAppSession session, String name, String image) throws InterruptedException {
        // The component may be absent while a panel is replaced. The full image reference,
        // including the module, is compared.
        SampleAppSession.waitFor(() -> session.find(name) != null && (MODULE + "image/" + image).equals(image(session.find(name))), name + " shows " + image);
    }

    /** The raid boss panel shows the boss's icon, its first weather and its second one (null: hidden). */
    private static void assertBoss(SampleAppSession session, String number, String weather, String weather2) throws InterruptedException {
        // For example, Zapdos gives "…pokemon_icon_145_00 | …weathers/rainy | …weathers/windy".
        String expected = String.join(" | ", MODULE + "image/pokemons/pokemon_icon_" + number + "_00", MODULE + "image/others/weathers/" + weather,
                weather2 == null ? "hidden" : MODULE + "image/others/weathers/" + weather2);
        SampleAppSession.waitFor(() -> expected.equals(boss(session)), () -> "the raid boss " + number + ", shown: " + boss(session));
    }

    private static String boss(SampleAppSession session) {
        UIComp weather2 = session.find("weather2Image");
        // A hidden second weather reads "hidden", whatever image it still holds.
        return image(session.find("pokemonImage")) + " | " + image(session.find("weatherImage")) + " | " + (weather2.isVisible() ? image(weather2) : "hidden");
    }

    private static void assertDetails(SampleAppSession session, String number, String type1, String type2, String quick, String charged) throws Exception {
        String expected = String.join(" | ", number, MODULE + "image/pokemons/pokemon_icon_" + number + "_00", type1, type2, quick, charged);
        SampleAppSession.waitFor(() -> expected.equals(details(session)), () -> "the details of " + number + ", shown: " + details(session));
    }

    private static String details(SampleAppSession session) {
        // A missing component shows as "null". Images show their reference, grids their moves and
        // everything else its text.
        return Stream.of("pokemonIdLabel", "pokemonImage", "type1Label", "type2Label", "gridQuickMove", "gridChargedMove").map(session::find)
                .map(comp -> comp == null ? null : comp instanceof UIImage ? image(comp) : comp.getPropName().startsWith("grid") ? moves(comp) : comp.getText())
                .map(String::valueOf).collect(Collectors.joining(" | "));
    }

    /** The moves of a grid: each label with the type of the image before it. */
    private static String moves(UIComp grid) {
        StringBuilder moves = new StringBuilder();
        String type = null;
        PropCnr comps = grid.getProp(Atom.COMPONENTS, PropCnr.class);
        // A grid without a components container gives an empty string.
        for (UIComp comp : comps != null ? comps.getProps(UIComp.class) : new UIComp[0])
            if (comp instanceof UIImage)
                type = image(comp).substring(image(comp).lastIndexOf('/') + 1);
            else
                moves.append(moves.length() > 0 ? ", " : "").append(comp.getText()).append(' ').append(type);
        return moves.toString();
    }

    private static String image(UIComp image) {
        // The image's reference is kept under the "image" atom.
        return image.getString(Atom.get("image"));
    }
}

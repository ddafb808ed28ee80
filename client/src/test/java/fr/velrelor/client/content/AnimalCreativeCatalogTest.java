/*
 * Checks that the animal catalogue reads from JSON and refuses malformed input. The bundled
 * resource is loaded whole. Small catalogues built as text by the helpers go to load together with
 * an expected entry count of 2.
 */
package fr.velrelor.client.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

/** The bundled animal catalogue and the rules it is read with. */
class AnimalCreativeCatalogTest {
    /**
     * Joins the animal objects into a document with the given schema number. The base material is
     * always PAPER.
     */
    private static String catalogue(int schema, String... animals) {
        return "{\"schema\":" + schema + ",\"base_material\":\"PAPER\",\"animals\":[" + String.join(",", animals) + "]}";
    }

    private static String animal(String id, String model, String bedrock) {
        return "{\"id\":\"" + id + "\",\"name\":\"Animal\",\"model\":\"" + model + "\",\"bedrock_identifier\":\"" + bedrock + "\"}";
    }

    /**
     * Both the model and the bedrock identifier derive from the id, so two such animals clash only
     * when their ids do.
     */
    private static String animal(String id) {
        return animal(id, "velrelor_animals:" + id, "bga:" + id);
    }

    @Test
    void bundledCatalogueHoldsItsEntries() throws Exception {
        AnimalCreativeCatalog catalog = AnimalCreativeCatalog.loadBundled();
        // The first entry's bedrock identifier must be its id with the bga: prefix, the same shape
        // the helper above builds.
        assertEquals(315, catalog.entries().size());
        assertEquals("bga:" + catalog.entries().getFirst().id(), catalog.entries().getFirst().bedrockIdentifier());
    }

    @Test
    void rulesRejectCountIdentitiesAndSchema() {
        // Two distinct animals under schema 1 match the expected count of 2, so they load.
        assertEquals(2, AnimalCreativeCatalog.load(new StringReader(catalogue(1, animal("fox"), animal("owl"))), 2)
                .entries().size());
        // Each broken case changes one thing from the accepted pair: a single animal, a reused
        // model, a reused bedrock identifier, a repeated id, or schema 2.
        for (String broken : new String[] {
                catalogue(1, animal("fox")),
                catalogue(1, animal("fox"), animal("owl", "velrelor_animals:fox", "bga:owl")),
                catalogue(1, animal("fox"), animal("owl", "velrelor_animals:owl", "bga:fox")),
                catalogue(1, animal("fox"), animal("fox")),
                catalogue(2, animal("fox"), animal("owl"))}) {
            assertThrows(IllegalArgumentException.class, () -> AnimalCreativeCatalog.load(new StringReader(broken), 2));
        }
    }
}

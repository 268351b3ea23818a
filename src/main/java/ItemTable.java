/**
 * The item table of /file/item.txt, filled by SpellEffects.loadTable: per row the name and the
 * description, and the id followed by the seventeen numeric columns.
 */
public final class ItemTable {
    String[][] texts = new String[78][2];
    /**
     * Column 0 of each row is the id; columns 1 to 17 are the numeric columns.
     */
    short[][] stats = new short[78][18];
}

/*
 * Reads the /file/npc.txt resource once, at construction, into parallel per-record arrays: a name
 * in npcNames and six short values in npcStats, with room for 90 records. loadFile drops the first
 * three bytes, buffers the rest and decodes it as UTF-8. parseText then scans the text one
 * character at a time, keeping parseState, fieldIndex, tokenStart and the tokens buffer in fields
 * between steps. Any read or parse exception is printed and ends loading, and the records already
 * stored are kept.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class NpcTable {
    private byte parseState = 0;
    private String[] tokens = new String[7];
    String[] npcNames = new String[90];
    short[][] npcStats = new short[90][6];
    short[] npcRanks = new short[90];
    private short npcTotal;
    private int tokenStart = 0;
    private int fieldIndex = 0;

    public NpcTable() {
        this.loadFile("/file/npc.txt");
    }

    private void loadFile(String path) {
        InputStream is;
        if ((is = this.getClass().getResourceAsStream(path)) != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                // skip the 3-byte UTF-8 byte order mark
                is.skip(3L);

                int c;
                while ((c = is.read()) != -1) {
                    baos.write(c);
                }

                this.parseText(new String(baos.toByteArray(), "UTF-8"));
                baos.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }

        }
    }

    private void parseText(String text) {
        int length = text.length();

        for(int i = 0; i < length; ++i) {
            // A token is captured only when a space follows it, so every field, including the last
            // one before ';', must end with a space. The first token goes to tokens[0], the second
            // to tokens[1], and later ones fill tokens[2] to tokens[6].
            if (text.charAt(i) == ' ') {
                switch(this.parseState) {
                    case 0:
                        this.tokens[0] = text.substring(this.tokenStart, i);
                        this.parseState = 1;
                        break;
                    case 1:
                        this.tokens[1] = text.substring(this.tokenStart, i);
                        this.parseState = 2;
                        break;
                    case 2:
                        this.tokens[this.fieldIndex + 2] = text.substring(this.tokenStart, i);
                        // fieldIndex goes back to 0 after the fifth value field, so the next
                        // record starts again at tokens[2].
                        if (this.fieldIndex < 4) {
                            ++this.fieldIndex;
                        } else {
                            this.fieldIndex = 0;
                        }
                }

                this.tokenStart = i + 1;
            }

            // A ';' ends a record: tokens[0] becomes npcStats[row][0], tokens[1] the name, and
            // tokens[2] to tokens[6] become stats 1 to 5, each parsed with Short.parseShort.
            if (text.charAt(i) == ';') {
                this.parseState = 0;
                // skip the line break after the record
                i += 2;
                // After i += 2, i sits on the second character after ';', such as the LF of a CR
                // LF pair, so the next token starts just past it.
                this.tokenStart = i + 1;
                this.npcNames[this.npcTotal] = this.tokens[1];
                this.npcStats[this.npcTotal][0] = Short.parseShort(this.tokens[0]);
                this.npcStats[this.npcTotal][1] = Short.parseShort(this.tokens[2]);
                this.npcStats[this.npcTotal][2] = Short.parseShort(this.tokens[3]);
                this.npcStats[this.npcTotal][3] = Short.parseShort(this.tokens[4]);
                this.npcStats[this.npcTotal][4] = Short.parseShort(this.tokens[5]);
                this.npcStats[this.npcTotal][5] = Short.parseShort(this.tokens[6]);
                // npcTotal is the next free row and also the count of records read.
                ++this.npcTotal;
            }
        }

    }
}

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordComparator;

/**
 * Orders ranking records, each written as writeUTF(name) then writeInt(score), highest score
 * first.
 */
public final class RankingComparator implements RecordComparator {
    /**
     * Compares two records by their scores
     * 
     * @param rec1
     * @param rec2
     * @return PRECEDES if rec1 has the higher score, FOLLOWS if the lower, else EQUIVALENT
     */
    public final int compare(byte[] rec1, byte[] rec2) {
        int score1 = readScore(rec1);
        int score2 = readScore(rec2);
        if (score1 > score2) {
            return PRECEDES;
        }
        if (score1 < score2) {
            return FOLLOWS;
        }
        return EQUIVALENT;
    }
    
    /**
     * Reads the score that follows the name in a record
     * 
     * @param rec
     * @return the score, or 0 if the record cannot be read
     */
    private int readScore(byte[] rec) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
        try {
            in.readUTF();
            return in.readInt();
        } catch (IOException ex) {
            ex.printStackTrace();
            return 0;
        }
    }
}

/*
 * Declares the Lsa operations: varargs insert, delete and update, one lookup taking an int, a name
 * and a timestamp, and lists and counts keyed by an int.
 */
package app.achievement2;

import java.util.List;

public interface LsaDao {
    public Lsa findLsa(int findLsa, String lsaName, long timeStamp);

    public void insertLsas(Lsa... lsas);

    public void deleteLsas(Lsa... lsas);

    public void updateLsas(Lsa... lsas);

    public int getStopCount(int stopId);

    public List<Lsa> getLsasForDrive(int driveId);

    public int getLsaCount(int driveId);

    public List<Lsa> getLsasForStop(int findLsaForDrive);
}

package app.achievement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import app.achievement2.AchievementMode;

/**
 * Graph der Ziele, Kanten führen vom Vorgänger zum Nachfolger. Ein Knoten ohne Vorgänger oder mit
 * erreichtem Vorgänger ist erreichbar.
 */
public class AchievementGraph {
    private final List<GraphNode> nodes = new LinkedList<>();
    private final Set<Target> completed = new HashSet<>();

    public void addNode(GraphNode node) {
        nodes.add(node);
    }

    public List<GraphNode> getNodes() {
        return nodes;
    }

    public int size() {
        return nodes.size();
    }

    public void markCompleted(AchievementTarget target) {
        completed.add(target);
    }

    /**
     * Offene, jetzt erreichbare Ziele des Modus, sortiert nach getSortKey.
     */
    public List getActiveTargets(boolean bike) {
        return collect(bike, true);
    }

    /**
     * Alle offenen Ziele des Modus, sortiert nach getSortKey.
     */
    public List getAllTargets(boolean bike) {
        return collect(bike, false);
    }

    private List<Target> collect(boolean bike, boolean reachableOnly) {
        AchievementMode mode = bike ? AchievementMode.BIKE : AchievementMode.CAR;
        List<Target> list = new ArrayList<>();
        for (GraphNode node : nodes) {
            Target t = node.getTarget();
            if (!completed.contains(t) && t.appliesTo(mode) && (!reachableOnly
                    || node.getParent() == null || completed.contains(node.getParent().getTarget()))) {
                list.add(t);
            }
        }
        list.sort(Comparator.comparingInt(Target::getSortKey));
        return list;
    }

    @Override
    public String toString() {
        return "Graph" + nodes;
    }
}

/*
 * Holds one Target in the goal graph with one parent link and a list of child links.
 * AchievementGraph reads getParent to decide reachability, while the children are only counted by
 * toString.
 */
package app.achievement;

import java.util.LinkedList;
import java.util.List;

/**
 * Knoten im Graphen der Ziele; parent ist der Vorgänger, children sind die Nachfolger.
 */
public class GraphNode {
    private final Target target;
    private GraphNode parent;
    private final List<GraphNode> children = new LinkedList<>();

    public GraphNode(Target target) {
        this.target = target;
    }

    public Target getTarget() {
        return target;
    }

    public GraphNode getParent() {
        return parent;
    }

    /**
     * This does not add this node to the parent's children, so addChild has to be called
     * separately to keep both directions in step.
     */
    public void setParent(GraphNode parent) {
        this.parent = parent;
    }

    public void addChild(GraphNode child) {
        children.add(child);
    }

    @Override
    public String toString() {
        return "Knoten[" + target + " Nachfolger=" + children.size() + "]";
    }
}

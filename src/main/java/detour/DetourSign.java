package detour;

/**
 * The sign shown for a detour: the direction to take, or the end or leaving of the detour.
 */
public enum DetourSign {
    LEFT, LEFTISH, AHEAD, RIGHTISH, RIGHT, END, LEAVE
}

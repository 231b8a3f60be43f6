package select;

/**
 * The song picker's screen as its select controller sees it.
 */
public interface SelectListener {
    void updateTitle(String title);
}

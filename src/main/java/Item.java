/**
 * One entry of the hero's bag: its name, its price in gold (the shop sells at it and buys back
 * at it) and how many the hero holds.
 */
public final class Item {
    public String name;
    public int price;
    public int count;

    /**
     * count starts at 0, and reset sets it back to 0.
     */
    public Item(String name, int price) {
        this.name = name;
        this.price = price;
    }
}

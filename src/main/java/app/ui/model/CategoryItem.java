package app.ui.model;

/**
 * Группа в спиннере: номер и название
 */
public class CategoryItem {

    public String id;
    public String name;

    public CategoryItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

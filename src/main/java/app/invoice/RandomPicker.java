/*
 * Collects string options and returns one chosen at random; source is only stored alongside them.
 */
package app.invoice;

import java.util.ArrayList;
import java.util.List;

public class RandomPicker {

    public List<String> options = new ArrayList<>();
    public String source;

    public RandomPicker(String source) {
        this.setSource(source);
    }

    public void addOption(String option) {
        this.options.add(option);
    }

    public String pickRandom() {
        // Math.random() is below 1, so the index runs from 0 to size − 1, e.g. 0, 1 or 2 for three
        // options. An empty list makes get throw.
        int position = (int)(Math.random()*options.size());
        return options.get(position);
    }

    public String getSource() {
        return this.source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}

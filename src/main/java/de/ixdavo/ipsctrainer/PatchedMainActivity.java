package de.ixdavo.ipsctrainer;

import org.json.JSONArray;

/**
 * First patch layer under PatchedMainActivityV27; turns the stored per-target data into readable
 * lines.
 */
public class PatchedMainActivity extends MainActivity {

    /**
     * One line per target, e.g. "Scheibe 1: Alpha · Charlie + No-Shoot"; "–" stands for a target
     * without tier hits. Runs without per-target data give "Keine Trefferwertung".
     */
    static String readableTargets(org.json.JSONObject r) {
        // A null run, a run without "targets" and an empty "targets" array all give "Keine
        // Trefferwertung".
        JSONArray targets = r == null ? null : r.optJSONArray("targets");
        if (targets == null || targets.length() == 0) return "Keine Trefferwertung";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < targets.length(); i++) {
            // An entry that is not an array leaves tiers null, so its line reads "Scheibe n: –".
            JSONArray tiers = targets.optJSONArray(i);
            StringBuilder hits = new StringBuilder(), penalties = new StringBuilder();
            for (int k = 0; tiers != null && k < tiers.length(); k++) {
                String tier = tiers.optString(k);
                // No-Shoot and Procedural are penalties and follow the tier hits after " + ".
                if ("No-Shoot".equals(tier) || "Procedural".equals(tier)) penalties.append(" + ").append(tier);
                else hits.append(hits.length() == 0 ? "" : " · ").append(tier);
            }
            // Lines are joined by '\n' with none after the last one.
            if (i > 0) out.append('\n');
            // Numbering starts at 1; ["Alpha","No-Shoot","Charlie"] gives "Scheibe 1: Alpha ·
            // Charlie + No-Shoot", and ["Procedural"] alone gives "Scheibe 1: – + Procedural".
            out.append("Scheibe ").append(i + 1).append(": ").append(hits.length() == 0 ? "–" : hits).append(penalties);
        }
        return out.toString();
    }
}

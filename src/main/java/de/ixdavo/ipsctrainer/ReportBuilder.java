/*
 * Turns a JSON array of stored shooting runs into a multi-page A4 PDF report with summaries,
 * rankings, charts and per-shooter analysis. write() first groups runs by shooter through
 * collect(), keeping only consenting shooters and sorting each shooter's runs by date. It then
 * draws every section through one PdfWriter, whose shared y cursor and canvas carry layout from
 * call to call. While drawing, write() records the printed page number of each section in a plan.
 * finish() then emits the cover, table-of-contents pages built from that plan, and the recorded
 * content pages, so setTocPages and setTocEntries must be called before finish().
 */
package de.ixdavo.ipsctrainer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Erzeugt einen detailreichen, grafischen PDF-Trainingsbericht mit Fokus auf
 * Lernkurve, Konstanz, Trefferqualität, Fehlerbild, Stage-Bestleistungen und
 * fairen Schützenrankings.
 */
class ReportBuilder {
    /**
     * Android context used for the shooter consent check, the club logo and the heatmap views;
     * several calls cast it to MainActivity.
     */
    final Context context;
    /**
     * Date-only and date-time formats with the German locale, for the data range and the
     * recent-results list.
     */
    final SimpleDateFormat date = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
    final SimpleDateFormat dateTime = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY);
    final int navy;
    final int orange;

    /**
     * Raw run records; entries that are not JSON objects are skipped wherever this array is read.
     */
    final JSONArray sessions;

    /**
     * Runs of one shooter: all holds every run including disqualifications, valid only the non-DQ
     * runs; collect() sorts both by date ascending.
     */
    static class Shooter {
        String name;
        ArrayList<JSONObject> all = new ArrayList<>();
        ArrayList<JSONObject> valid = new ArrayList<>();
        Shooter(String name) { this.name = name; }
    }
    /**
     * One ranking row: the name, the score it is sorted by (an average HF, a best HF or a trend
     * percentage), and the number of runs behind it.
     */
    static class Rank {
        String name; double value; int count;
        Rank(String name, double value, int count) { this.name = name; this.value = value; this.count = count; }
    }

    /**
     * Lays out text, boxes and charts top to bottom on A4 pages measuring 595 by 842 points. Each
     * page is first recorded into a Picture, because page numbers and the table of contents are
     * only known at the end. finish() replays the recordings into real PDF pages.
     */
    static class PdfWriter {
        PdfDocument doc = new PdfDocument();
        PdfDocument.Page page;
        Canvas canvas;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Picture being recorded now; it is added to pictures only when the next page starts or in
         * finish().
         */
        Picture currentPicture;
        /**
         * Finished recordings in order; index 0 is the cover, and every later index becomes a
         * content page after the table of contents.
         */
        ArrayList<Picture> pictures = new ArrayList<>();
        /**
         * Section title to printed page number; its insertion order is the order of the table of
         * contents.
         */
        LinkedHashMap tocEntries;
        /**
         * Number of table-of-contents pages inserted after the cover; newPage adds it to the
         * footer number.
         */
        int tocPages;
        /**
         * Absolute number of the next recorded page, counting the cover as 1; write() adds
         * tocPages to it to predict printed page numbers.
         */
        int pageNo = 1;
        /**
         * Baseline of the next line of text in points from the top edge; every drawing helper
         * reads it and moves it down.
         */
        int y;
        final int navy;
        final int orange;

        /**
         * Starts recording the first page right away, so canvas is never null once the writer
         * exists.
         */
        PdfWriter(int navy, int orange) {
            this.navy = navy;
            this.orange = orange;
            newPage();
        }

        /** Startet eine neue rekordbare Vorseite. */
        void newPage() {
            // Closes the previous recording before a new one starts, so each page ends up in
            // pictures exactly once.
            if(currentPicture != null){
                currentPicture.endRecording();
                pictures.add(currentPicture);
            }
            currentPicture = new Picture();
            // 595 by 842 points is A4; every later drawing goes to this recording canvas until the
            // next newPage.
            canvas = currentPicture.beginRecording(595,842);
            canvas.drawColor(Color.WHITE);
            // 42 is the top margin; ensure() breaks the page once content would pass 800, which
            // leaves room for the footer at 830.
            y = 42;
            // The footer uses tocPages as it is at the time of this call. The cover is recorded in
            // the constructor before setTocPages, so it reads Seite 1. Later pages are shifted:
            // with one TOC page, the second recorded page reads Seite 3.
            int absolutePage = pageNo++;
            int printedPage = absolutePage + tocPages;
            Paint footer = new Paint(Paint.ANTI_ALIAS_FLAG); footer.setColor(Color.GRAY); footer.setTextSize(9); footer.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("Seite " + printedPage, 595f/2f, 830, footer);
        }

        /**
         * Title in large navy type; it reserves 48 points so the title is not left alone at the
         * bottom of a page.
         */
        void heading(String text) {
            ensure(48);
            draw(text, 24, true, navy, 36, y);
            y += 34;
        }

        /**
         * Orange subsection title with 8 points of space above it and 24 below.
         */
        void section(String title) {
            ensure(34);
            y += 8;
            draw(title, 16, true, orange, 36, y);
            y += 24;
        }

        /**
         * Draws the text wrapped to 515 points. Space is checked line by line, so a long text can
         * break across pages, with each line taking size plus 5 points.
         */
        void text(String value, int size, boolean bold, int color) {
            for (String l : wrap(value, size, 515)) {
                ensure(size + 7);
                draw(l, size, bold, color, 40, y);
                y += size + 5;
            }
        }

        void paragraph(String value, int size, int color) {
            text(value, size, false, color);
            gap(5);
        }

        void gap(int h) { y += h; }

        /**
         * Starts a new page when the next block of needed points would cross 800, leaving y
         * unchanged otherwise.
         */
        void ensure(int needed) { if (y + needed > 800) newPage(); }

        /**
         * Greedy word wrap measured with the shared paint at the given size. Each newline starts a
         * new paragraph, and an empty paragraph yields one empty line.
         */
        ArrayList<String> wrap(String value, int size, int width) {
            paint.setTextSize(size);
            ArrayList<String> lines = new ArrayList<>();
            for (String paragraph : value.split("\n")) {
                String[] words = paragraph.split(" ");
                StringBuilder line = new StringBuilder();
                for (String w : words) {
                    String candidate = line.length() == 0 ? w : line + " " + w;
                    // A word is only moved to a new line when the current line already has
                    // content, so a single word wider than width stays on its own overlong line
                    // instead of looping.
                    if (paint.measureText(candidate) > width && line.length() > 0) {
                        lines.add(line.toString());
                        line = new StringBuilder(w);
                    } else {
                        if (line.length() > 0) line.append(' ');
                        line.append(w);
                    }
                }
                // The last, unfinished line of every paragraph is always emitted, even when it is
                // empty.
                lines.add(line.toString());
            }
            return lines;
        }

        void finishRealPage(PdfDocument.Page p){doc.finishPage(p);}

        /**
         * Draws a light grey rounded panel sized for its lines: 40 points plus 18 per line, so a
         * three-line box reserves 94 points. It then writes an orange title and navy 10-point
         * lines inside it.
         */
        void box(String title, String[] lines) {
            int h = 40 + lines.length * 18;
            ensure(h);
            paint.setColor(Color.rgb(243, 246, 248));
            // The panel starts 15 points above the current baseline, so text drawn at y + 5 sits
            // inside it.
            canvas.drawRoundRect(32, y - 15, 563, y + 22 + lines.length * 18, 8, 8, paint);
            draw(title, 14, true, orange, 44, y + 5);
            y += 27;
            for (String l : lines) {
                draw(l, 10, false, navy, 44, y);
                y += 18;
            }
            y += 12;
        }

        /**
         * Draws a 500 by 115 point line chart of the values in order, spaced evenly from left to
         * right. Fewer than two values draw nothing, not even the section title.
         */
        void lineChart(String title, ArrayList<Double> values) {
            if (values.size() < 2) return;
            section(title);
            ensure(150);
            int top = y, bottom = y + 115, left = 50, right = 550;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(Color.LTGRAY);
            canvas.drawRect(left, top, right, bottom, paint);
            double min = Collections.min(values), max = Collections.max(values);
            // When all values are equal, the range is widened by 1 on each side, so the flat line
            // sits in the middle and the scale never divides by zero.
            if (max - min < 0.001) { max += 1; min -= 1; }
            paint.setColor(orange);
            paint.setStrokeWidth(3);
            Path p = new Path();
            for (int i = 0; i < values.size(); i++) {
                // Spreads the points evenly: with 3 values, x is 50, 300 and 550.
                float x = left + ((float) i / (values.size() - 1)) * (right - left);
                // Maps min to the bottom and max to the top edge; with min 4 and max 8, the value
                // 6 lands halfway up.
                float yy = (float) (bottom - ((values.get(i) - min) / (max - min)) * (bottom - top));
                if (i == 0) p.moveTo(x, yy); else p.lineTo(x, yy);
            }
            canvas.drawPath(p, paint);
            paint.setStyle(Paint.Style.FILL);
            draw("HF " + String.format(Locale.GERMANY, "%.2f", max), 8, false, navy, left, top - 4);
            draw("HF " + String.format(Locale.GERMANY, "%.2f", min), 8, false, navy, left, bottom + 12);
            y = bottom + 22;
        }

        /**
         * Every text goes through here. It resets the shared paint's style, size, weight and
         * colour each time, because the charts leave it in stroke mode.
         */
        void draw(String value, int size, boolean bold, int color, float x, float yy) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(size);
            paint.setFakeBoldText(bold);
            paint.setColor(color);
            canvas.drawText(value, x, yy, paint);
        }

        void setTocEntries(LinkedHashMap entries){tocEntries=entries;}
        void setTocPages(int pages){tocPages=pages;}
        /**
         * Real PDF pages use the same A4 size as the recordings, numbered by the caller.
         */
        PdfDocument.Page startRealPage(int no){return doc.startPage(new PdfDocument.PageInfo.Builder(595,842,no).create());}
        /**
         * Needs tocEntries to be set before it runs. The do-while always writes at least one
         * table-of-contents page, even when the plan is empty.
         */
        void finish(OutputStream out) throws Exception {
			// Ends the last open recording so the final content page is included.
			if(currentPicture!=null){currentPicture.endRecording();pictures.add(currentPicture);}
			// The PdfDocument created in the field is closed and replaced here, so every real page
			// is written in final order: cover, table of contents, then the recorded content pages.
			doc.close(); doc = new PdfDocument(); int no=1;
			// The first recording becomes the cover, real page 1.
			PdfDocument.Page cover=startRealPage(no++);
			cover.getCanvas().drawPicture(pictures.get(0));
			finishRealPage(cover);
			// 30 entries per page matches the tocPages estimate in write(); lines start at 100 and
			// are 20 points apart, so the last one sits at 680.
			int pagesPerToc=30;
			Iterator<Map.Entry> it=tocEntries.entrySet().iterator();
			do{
				PdfDocument.Page toc=startRealPage(no++);Canvas t=toc.getCanvas();t.drawColor(Color.WHITE);
				Paint p=new Paint();p.setAntiAlias(true);p.setColor(navy);p.setTextSize(22);t.drawText("Inhaltsverzeichnis",40,64,p);
				// Each entry shows the title and the page number that write() predicted from
				// pageNo plus tocPages.
				float yy=100;int n=0;while(it.hasNext()&&n<pagesPerToc){Map.Entry e=it.next();String line=e.getKey()+"  ··············  Seite "+e.getValue();Paint lp=new Paint();lp.setAntiAlias(true);lp.setColor(navy);lp.setTextSize(11);t.drawText(line,40,yy,lp);yy+=20;n++;}
				// After no++, no - 1 is this TOC page's own real number, which is 2 for the first
				// one.
				Paint f=new Paint();f.setAntiAlias(true);f.setColor(Color.GRAY);f.setTextSize(9);f.setTextAlign(Paint.Align.CENTER);t.drawText("Seite "+(no-1),595f/2f,830,f);
				finishRealPage(toc);
			}while(it.hasNext());
			// Content recordings follow the TOC pages, so recording i lands on real page 1 +
			// tocPages + i; this matches the numbers its footer shows when the TOC estimate fits.
			for(int i=1;i<pictures.size();i++){PdfDocument.Page pg=startRealPage(no++);pg.getCanvas().drawPicture(pictures.get(i));finishRealPage(pg);}
            // The document is closed even when writing to the stream fails; closing the stream is
            // left to the caller.
            try { doc.writeTo(out); } finally { doc.close(); }
        }
    }

    /**
     * Stores the inputs only; all work happens in write().
     */
    ReportBuilder(Context ctx, JSONArray sessions, int navy, int orange) {
        context = ctx; this.sessions = sessions; this.navy = navy; this.orange = orange;
    }

    /**
     * Builds the whole report in page order and sends it to out. Every section title and shooter
     * name is added to the table-of-contents plan at the page where it will appear.
     */
    void write(OutputStream out) throws Exception {
        LinkedHashMap<String, Integer> pagePlan=new LinkedHashMap<>();
        LinkedHashMap<String, Shooter> shooters = collect();
        // Ceiling of the plan size divided by 30, counting two fixed sections plus one entry per
        // shooter; 29 shooters give 31 entries and so 2 pages.
        int tocPages=(shooters.size()+2+29)/30;
        // The logo is drawn onto the cover recording at the top right, before any text.
        PdfWriter pdf = new PdfWriter(navy, orange);drawClubLogo(pdf);
        pdf.setTocPages(tocPages);
        // The data page is the second recorded page, so its printed number is 2 plus the TOC
        // pages.
        pagePlan.put("Datengrundlage & Kurzfassung", 2+tocPages);
        pdf.heading("IPSC Trainingsbericht");
        pdf.text("Automatische Statistik und Entwicklungsanalyse", 14, true, orange);
        pdf.gap(4);
        // Scans every stored run, including those of shooters without consent, to find the date
        // range and the valid and DQ counts for the data box.
        long min = Long.MAX_VALUE, max = 0;
        int valid = 0, dq = 0;
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject o = sessions.optJSONObject(i); if (o == null) continue;
            long d = o.optLong("date"); min = Math.min(min, d); max = Math.max(max, d);
            if (o.optBoolean("dq")) dq++; else valid++;
        }
        // With no readable runs, min keeps its start value and the range shows a dash.
        String range = min == Long.MAX_VALUE ? "–" : date.format(new Date(min)) + " bis " + date.format(new Date(max));
        // Ends the cover, so the data box and the summary start on their own page.
        pdf.newPage();
        pdf.box("Datengrundlage", new String[]{
                "Gespeicherte Läufe: " + sessions.length() + "   |   gewertet: " + valid + "   |   DQ: " + dq,
                "Schützen: " + shooters.size() + "   |   Zeitraum: " + range,
                "Hinweis: Ausgewertet werden die auf diesem Gerät gespeicherten und importierten Ergebnisse."});
        // The summary counts only the runs of the shooters it lists.
        int listedValid = 0, listedDq = 0;
        for (Shooter s : shooters.values()) { listedValid += s.valid.size(); listedDq += s.all.size() - s.valid.size(); }
        executiveSummary(pdf, shooters, listedValid, listedDq);
        // pageNo is already the absolute number the following newPage will give, so adding
        // tocPages predicts its printed number.
        pagePlan.put("Detaillierte Gesamtauswertung", pdf.pageNo+tocPages);
        pdf.newPage();
        pdf.heading("Detaillierte Gesamtauswertung");
        overallRankings(pdf, shooters);
        stageRankings(pdf, shooters);
        for (Shooter s : shooters.values()) {
            // Recorded before shooterSection opens its new page, so the entry points at that page.
            pagePlan.put(s.name,pdf.pageNo+tocPages);
            shooterSection(pdf, s);
        }
        // The table of contents can only be drawn after all section pages are known.
        pdf.setTocEntries(pagePlan);
        pdf.finish(out);
    }

    /**
     * Groups readable runs by their shooter field, using Unbekannt when it is missing. Shooters
     * stay in the order of their first run in the array.
     */
    LinkedHashMap<String, Shooter> collect() {
        LinkedHashMap<String, Shooter> map = new LinkedHashMap<>();
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject o = sessions.optJSONObject(i); if (o == null) continue;
            String name = o.optString("shooter", "Unbekannt");
            // Runs of shooters without consent are left out of every later section. The cast
            // requires the context to be a MainActivity.
            if (!((MainActivity)context).shooterDsgvoConsent(name)) continue;
            Shooter s = map.get(name);
            if (s == null) { s = new Shooter(name); map.put(name, s); }
            s.all.add(o);
            // A run counts as valid unless it is flagged dq.
            if (!o.optBoolean("dq")) s.valid.add(o);
        }
        for (Shooter s : map.values()) {
            // Sorts by ascending date. Collections.sort is stable, so runs with equal dates keep
            // their array order.
            Comparator<JSONObject> c = (a,b) -> {
                long da=a.optLong("date"), db=b.optLong("date"); return da<db?-1:(da==db?0:1);
            };
            Collections.sort(s.all, c); Collections.sort(s.valid, c);
        }
        return map;
    }

    /**
     * Summary over the valid runs of every listed shooter; valid and dq are passed in so the
     * counts match the same shooter set.
     */
    void executiveSummary(PdfWriter pdf, LinkedHashMap<String, Shooter> shooters, int valid, int dq) {
        ArrayList<JSONObject> all = new ArrayList<>();
        for (Shooter s : shooters.values()) all.addAll(s.valid);
        if (all.isEmpty()) {
            pdf.section("Kurzfassung");
            pdf.text("Noch keine gewerteten Ergebnisse vorhanden.", 11, false, navy);
            return;
        }
        // Averages are taken per run, not per shooter, so shooters with many runs weigh more.
        double avgHf = average(all, "hf"), avgTime = average(all, "time");
        double a = ratio(all, "a", false), m = ratio(all, "m", true);
        Shooter best = null; double bestHf = -1;
        // The strict comparison keeps the earlier shooter on a tie in average HF.
        for (Shooter s : shooters.values()) if (!s.valid.isEmpty() && average(s.valid, "hf") > bestHf) { bestHf = average(s.valid, "hf"); best = s; }
        pdf.section("Kurzfassung");
        pdf.box("Training auf einen Blick", new String[]{
                "Teilnehmer: " + shooters.size() + "   |   gewertete Läufe: " + valid + "   |   DQ: " + dq,
                "Ø Hit Factor: " + formatNumber(avgHf) + "   |   Ø Zeit: " + formatNumber(avgTime) + " s",
                "Alpha-Anteil: " + formatNumber(a) + " %   |   Miss-Quote: " + formatNumber(m) + " %",
                best == null ? "Noch keine Rangfolge" : "Höchster durchschnittlicher HF: " + best.name + " mit " + formatNumber(bestHf)});
        // Observation texts use the same thresholds as the personal texts: at least 80 % alpha is
        // very high, at least 65 % is solid, and more than 5 % misses calls for work.
        pdf.section("Wichtigste Beobachtungen");
        pdf.text(a >= 80 ? "• Die Trefferqualität des Trainingstags ist insgesamt sehr hoch." : (a >= 65 ? "• Die Trefferqualität ist solide; zusätzliche Alpha-Treffer bieten weiteres Potenzial." : "• Der Alpha-Anteil zeigt deutliches Verbesserungspotenzial."), 10, false, navy);
        pdf.text(m > 5 ? "• Miss-Treffer sollten im nächsten Training vorrangig reduziert werden." : "• Die Miss-Quote ist insgesamt gut kontrolliert.", 10, false, navy);
        pdf.text("• Faire Ranglisten werden nur innerhalb gleicher Stage und Division gebildet; Major und Minor zählen gemeinsam, der Power-Faktor steckt in den Punkten.", 10, false, navy);
    }

    /**
     * Ranks shooters by mean HF and by trend, each sorted in descending order.
     */
    void overallRankings(PdfWriter pdf, LinkedHashMap<String, Shooter> shooters) {
        pdf.section("Gesamtranking");
        ArrayList<Rank> ranks = new ArrayList<>(), trends = new ArrayList<>();
        for (Shooter s : shooters.values()) {
            if (s.valid.size() > 0) ranks.add(new Rank(s.name, average(s.valid, "hf"), s.valid.size()));
            // Shooters with fewer than four valid runs, or with a first-window average of 0, get
            // NaN and are left out of the trend list.
            double t = trend(s.valid);
            if (!Double.isNaN(t)) trends.add(new Rank(s.name, t, s.valid.size()));
        }
        // The comparators sort in descending order; Double.compare on b then a puts the highest
        // value first.
        Collections.sort(ranks, (a,b) -> Double.compare(b.value, a.value));
        Collections.sort(trends, (a,b) -> Double.compare(b.value, a.value));
        pdf.text("Durchschnittlicher Hit Factor", 12, true, navy);
        int n=1;
        // Höchstens acht Plätze je Rangliste
        for (Rank r : ranks) { pdf.text(n++ + ". " + r.name + " — Ø HF " + formatNumber(r.value) + " (" + r.count + " Läufe)" + (r.count < 3 ? " · geringe Datenbasis" : ""), 10, false, navy); if (n > 8) break; }
        pdf.gap(5);
        pdf.text("Größte Entwicklung · erste gegen letzte Läufe", 12, true, navy);
        n=1;
        // Growth is shown in green, decline in red, and a trend of exactly 0 counts as growth.
        for (Rank r : trends) { pdf.text(n++ + ". " + r.name + " — " + signed(r.value) + " %", 10, false, r.value >= 0 ? Color.rgb(20,125,70) : Color.rgb(180,40,40)); if (n > 8) break; }
        if (trends.isEmpty()) pdf.text("Noch nicht genügend Läufe für einen Trend.", 10, false, navy);
    }

    /**
     * Compares shooters only within the same stage and division, using each shooter's best HF
     * there. Runs without a stage name are ignored here.
     */
    void stageRankings(PdfWriter pdf, LinkedHashMap<String, Shooter> shooters) {
        LinkedHashMap<String, HashMap<String,Double>> best = new LinkedHashMap<>();
        for (Shooter s : shooters.values()) for (JSONObject o : s.valid) {
            String stage = o.optString("stage").trim(); if (stage.isEmpty()) continue;
            String div = o.optString("division", "Keine Angabe");
            String key = stage + " | " + div;
            HashMap<String,Double> m = best.get(key); if (m == null) { m = new HashMap<>(); best.put(key, m); }
            double hf = o.optDouble("hf");
            // Keeps only the best HF per shooter, so one strong shooter with many runs takes a
            // single place.
            if (!m.containsKey(s.name) || hf > m.get(s.name)) m.put(s.name, hf);
        }
        int shown = 0;
        for (Map.Entry<String,HashMap<String,Double>> e : best.entrySet()) {
            // A group with one shooter has nothing to compare and is skipped; the section title
            // appears only when at least one group qualifies.
            if (e.getValue().size() < 2) continue;
            if (shown++ == 0) pdf.section("Vergleichbare Stage-Rankings");
            ArrayList<Rank> ranks = new ArrayList<>();
            // Each row uses count 1 because it stands for one best run. Ties keep the HashMap's
            // iteration order, so the order of equal scores is not fixed.
            for (Map.Entry<String,Double> r : e.getValue().entrySet()) ranks.add(new Rank(r.getKey(), r.getValue(), 1));
            Collections.sort(ranks, (a,b) -> Double.compare(b.value, a.value));
            pdf.text(e.getKey(), 11, true, navy);
            for (int i=0; i<Math.min(5, ranks.size()); i++) pdf.text((i+1) + ". " + ranks.get(i).name + " — HF " + formatNumber(ranks.get(i).value), 9, false, navy);
            pdf.gap(4);
            // shown was already counted for this group, so at most six groups are printed, in the
            // order the stage and division first appeared.
            if (shown >= 6) break;
        }
    }

    /**
     * Writes a summary page and an analysis page for one shooter. Each step after it moves the
     * shared cursor, so the order of sections is also the order on the page.
     */
    void shooterSection(PdfWriter pdf, Shooter s) {
        pdf.newPage();
        pdf.heading(s.name);
        int valid = s.valid.size(), dq = s.all.size() - valid;
        // Shooters with only DQ runs get one line and no analysis, which also keeps median() away
        // from an empty list.
        if (valid == 0) {
            pdf.text("Keine gewerteten Läufe. DQ: " + dq, 12, false, navy); return;
        }
        // All figures come from valid runs only; the DQ rate in the box below uses every run, with
        // at least 1 as the divisor.
        double avg = average(s.valid, "hf"), median=median(s.valid,"hf"), best = max(s.valid, "hf"), time = average(s.valid, "time");
        double a = ratio(s.valid, "a", false), m = ratio(s.valid, "m", true), trend = trend(s.valid);
        double sd = stddev(s.valid, avg); String consistency = consistency(sd, avg);
        pdf.section("Persönliche Kurzfassung");
        pdf.box("Leistung auf einen Blick", new String[]{
                "Gewertete Läufe: " + valid + "   |   DQ: " + dq + "   |   DQ-Quote: " + formatNumber(100.0 * dq / Math.max(1, s.all.size())) + " %",
                "Ø Hit Factor: " + formatNumber(avg) + "   |   Median: " + formatNumber(median) + "   |   Bestleistung: " + formatNumber(best),
                "Ø Zeit: " + formatNumber(time) + " s   |   Alpha-Anteil: " + formatNumber(a) + " %   |   Miss-Quote: " + formatNumber(m) + " %",
                "Konstanz: " + consistency + "   |   Trend: " + (Double.isNaN(trend) ? "noch nicht belastbar" : signed(trend) + " %")});
        pdf.section("Kurzbewertung");
        pdf.paragraph(narrative(s, avg, best, a, m, trend, consistency), 11, navy);
        pdf.section("Empfohlene Trainingsschwerpunkte");
        for (String item : recommendations(s, a, m, trend, consistency)) pdf.text("• " + item, 10, false, navy);

        // The detailed analysis always starts on a new page.
        pdf.newPage();
        pdf.heading("Detaillierte Analyse · " + s.name);
        if (!Double.isNaN(trend)) {
            // Same window as trend(): with 7 valid runs, n is 3, which compares runs 0 to 2 with
            // runs 4 to 6.
            int n = Math.min(5, valid/2);
            double first = avgRange(s.valid, 0, n, "hf"), last = avgRange(s.valid, valid - n, valid, "hf");
            pdf.box("Vergleich der Entwicklungsfenster", new String[]{
                    "Erste " + n + " Läufe: Ø HF " + formatNumber(first),
                    "Letzte " + n + " Läufe: Ø HF " + formatNumber(last),
                    "Veränderung: " + signed(trend) + " %"});
        }
        // Each chart covers only the last 20 valid runs.
        trendChart(pdf, "Lernkurve · normalisierter Leistungsindex", learningIndex(s.valid, 20), "Index");
        trendChart(pdf, "Hit-Factor-Verlauf", lastValues(s.valid, "hf", 20), "HF");
		trendChart(pdf,"Zeitentwicklung",lastValues(s.valid,"time",20),"s");
		heatmaps(pdf,s);
        detailedQuality(pdf, s);
        bestStages(pdf, s);
        recent(pdf, s);
    }

    /**
     * Composes the summary paragraph from fixed sentence blocks chosen by the same thresholds as
     * the recommendations.
     */
    String narrative(Shooter s, double avg, double best, double a, double m, double trend, String consistency) {
        StringBuilder b = new StringBuilder();
        int n = s.valid.size();
        b.append(s.name).append(" hat ").append(n).append(n == 1 ? " gewerteten Lauf" : " gewertete Läufe")
                .append(" mit einem durchschnittlichen Hit Factor von ").append(formatNumber(avg)).append(" absolviert. ");
        // NaN means fewer than four runs or a first window averaging 0; the sentence given
        // mentions only the run count.
        if (!Double.isNaN(trend)) {
            if (trend > 5) b.append("Die jüngsten Ergebnisse zeigen eine klare Verbesserung von ").append(formatNumber(trend)).append(" Prozent. ");
            else if (trend < -5) b.append("Die letzten Ergebnisse liegen ").append(formatNumber(Math.abs(trend))).append(" Prozent unter den früheren Läufen; hier lohnt sich ein Blick auf Tempo und Trefferqualität. ");
            else b.append("Die Leistung ist zuletzt weitgehend stabil geblieben. ");
        } else b.append("Für eine belastbare Entwicklungsbewertung werden mindestens vier Läufe benötigt. ");
        b.append("Die persönliche Bestleistung liegt bei HF ").append(formatNumber(best)).append(". ");
        if (a >= 80) b.append("Der Alpha-Anteil ist mit ").append(formatNumber(a)).append(" Prozent sehr stark. ");
        else b.append(a >= 65 ? "Die Trefferqualität ist solide; mehr Alpha-Treffer könnten den Hit Factor weiter steigern. " : "Das größte Potenzial liegt aktuell in einer höheren Alpha-Quote. ");
        if (m > 5) b.append("Die Miss-Quote von ").append(formatNumber(m)).append(" Prozent sollte vorrangig reduziert werden. ");
        else b.append("Die Miss-Quote ist mit ").append(formatNumber(m)).append(" Prozent gut kontrolliert. ");
        b.append("Die Ergebnisse wirken insgesamt ").append(consistency.toLowerCase(Locale.GERMANY)).append(".");
        return b.toString();
    }

    /**
     * Always gives at least two items: one about hit quality, then any of the miss, consistency
     * and decline items, and a stage-repeat item when nothing else applies.
     */
    ArrayList<String> recommendations(Shooter s, double a, double m, double trend, String consistency) {
        ArrayList<String> out = new ArrayList<>();
        out.add(a < 65 ? "Tempo kontrollieren und zunächst den Alpha-Anteil stabilisieren." : (a < 80 ? "Den soliden Trefferstand durch bewusstes Visierbild weiter in Richtung Alpha entwickeln." : "Die hohe Alpha-Quote halten und Geschwindigkeit schrittweise steigern."));
        if (m > 5) out.add("Miss-Treffer zuerst reduzieren; ein sauberer Treffer ist meist wertvoller als ein riskanter Zeitgewinn.");
        // Matches the two unsteady labels from consistency(); the check is case-sensitive, so
        // Stark schwankend matches through its lower-case part.
        if (consistency.contains("Wechselhaft") || consistency.contains("schwankend")) out.add("Mehrere Läufe mit identischem Ablauf trainieren, um die Schwankung zu verringern.");
        if (!Double.isNaN(trend) && trend < -5) out.add("Die letzten Läufe nach Zeitdruck, Strafen und Trefferbild getrennt analysieren.");
        // Adds the filler only when no other condition applied after the first item.
        if (out.size() < 2) out.add("Vergleichbare Stages wiederholen, damit die Lernkurve aussagekräftiger wird.");
        return out;
    }

    /**
     * Scores each of the last max runs as a percentage of the best HF in its stage and division.
     * The best is taken over all runs in the list, not just the shown window. With a best of 5, a
     * run of 4 scores 80.
     */
    ArrayList<Double> learningIndex(List<JSONObject> list, int max) {
        HashMap<String,Double> best = new HashMap<>();
        for (JSONObject o : list) {
            // The stage name is not trimmed here, unlike in stageRankings and bestStages, so
            // spaces change the grouping.
            String key=o.optString("stage")+"|"+o.optString("division");
            double current=best.containsKey(key)?best.get(key):0; best.put(key,Math.max(current,o.optDouble("hf")));
        }
        ArrayList<Double> out = new ArrayList<>();
        // Starts at the first run of the window; with 30 runs and max 20, that is index 10.
        for (int i=Math.max(0,list.size()-max); i<list.size(); i++) {
            JSONObject o=list.get(i); String key=o.optString("stage")+"|"+o.optString("division"); double b=best.get(key);
            // A best of 0 or less yields 0, which avoids a division by zero.
            out.add(b<=0?0:100*o.optDouble("hf")/b);
        }
        return out;
    }

    /**
     * Adds up the hit counters of all valid runs and shows each zone as a share of a + c + d + m.
     * No-shoots and procedurals are shown only as counts.
     */
    void detailedQuality(PdfWriter pdf, Shooter s) {
        int a=0,c=0,d=0,m=0,n=0,p=0;
        for(JSONObject o:s.valid){a+=o.optInt("a");c+=o.optInt("c");d+=o.optInt("d");m+=o.optInt("m");n+=o.optInt("n");p+=o.optInt("p");}
        // At least 1 avoids a division by zero when there are no scored hits; all shares then
        // print as 0.
        int shots=Math.max(1,a+c+d+m);
        pdf.section("Trefferqualität und Fehleranalyse");
        pdf.box("Trefferbild",new String[]{
                "Alpha: "+a+" ("+formatNumber(100.0*a/shots)+" %)   |   Charlie: "+c+" ("+formatNumber(100.0*c/shots)+" %)",
                "Delta: "+d+" ("+formatNumber(100.0*d/shots)+" %)   |   Miss: "+m+" ("+formatNumber(100.0*m/shots)+" %)",
                "No-Shoot: "+n+"   |   Procedural: "+p,
                "Fehlerkosten: "+((m+n+p)*10)+" Strafpunkte vor Begrenzung"});
        int size=s.valid.size();
        // Compares the first and last windows, sized as in trend(), and reports the change in
        // alpha and miss share as percentage points rather than relative percent.
        if(size>=4){int w=Math.min(5,size/2);double af=ratioRange(s.valid,0,w,"a"),as=ratioRange(s.valid,size-w,size,"a");double mf=ratioRange(s.valid,0,w,"m"),ms=ratioRange(s.valid,size-w,size,"m");pdf.text("Treffertrend: Alpha "+signed(as-af)+" Prozentpunkte   |   Miss "+signed(ms-mf)+" Prozentpunkte",10,true,navy);}
    }
    /**
     * Share of the key hits within the runs from index a (inclusive) to b (exclusive). The share
     * is taken over the window's total hits, so runs with many hits weigh more, and an empty
     * window gives 0.
     */
    double ratioRange(List<JSONObject>l,int a,int b,String key){double x=0,d=0;for(int i=a;i<b;i++){JSONObject o=l.get(i);x+=o.optInt(key);d+=o.optInt("a")+o.optInt("c")+o.optInt("d")+o.optInt("m");}return d==0?0:100*x/d;}

    /**
     * Like lineChart, but labelled with the given unit and formatNumber. It reserves 155 points
     * and shows a placeholder box instead of a chart when the data would draw a flat or
     * single-point line.
     */
    void trendChart(PdfWriter pdf, String title, ArrayList<Double> values, String unit) {
        // A spread below 0.001 counts as no information, so equal values show the placeholder.
        if (values.size() < 2 || Collections.max(values) - Collections.min(values) < 0.001) {
            pdf.box(title, new String[]{"— noch keine aussagekräftigen Daten —"}); return;
        }
        if (values.size() < 2) return;
        pdf.section(title);
        pdf.ensure(155);
        int top=pdf.y, bottom=pdf.y+115, left=50, right=550;
        Paint p=pdf.paint; p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1); p.setColor(Color.LTGRAY);
        pdf.canvas.drawRect(left,top,right,bottom,p);
        double min=Collections.min(values), max=Collections.max(values);
        if(max-min<0.001){max+=1;min-=1;}
        p.setColor(orange); p.setStrokeWidth(3); Path path=new Path();
        for(int i=0;i<values.size();i++){float x=left+((float)i/(values.size()-1))*(right-left);float yv=(float)(bottom-((values.get(i)-min)/(max-min))*(bottom-top));if(i==0)path.moveTo(x,yv);else path.lineTo(x,yv);} 
        pdf.canvas.drawPath(path,p); p.setStyle(Paint.Style.FILL);
        pdf.draw(unit+" "+formatNumber(max),8,false,navy,left,top-4);
        pdf.draw(unit+" "+formatNumber(min),8,false,navy,left,bottom+12);
        pdf.y=bottom+22;
    }

    /**
     * Best HF per stage and division in order of first appearance; runs without a stage are
     * grouped under a fixed label.
     */
    void bestStages(PdfWriter pdf, Shooter s) {
        LinkedHashMap<String, Double> best = new LinkedHashMap<>();
        for (JSONObject o : s.valid) {
            String stage = o.optString("stage").trim(); if(stage.isEmpty())stage="Training ohne Stage"; String div=o.optString("division", "Keine Angabe");
            String key = stage + " | " + div;
            double hf = o.optDouble("hf");
            if (!best.containsKey(key) || hf > best.get(key)) best.put(key, hf);
        }
        pdf.section("Persönliche Bestleistungen je Stage");
        int i = 0;
        for (Map.Entry<String, Double> e : best.entrySet()) {
            pdf.text(e.getKey() + " — Best-HF " + formatNumber(e.getValue()), 9, false, navy);
            // At most ten entries; any further stage and division pairs are left out.
            if (++i >= 10) break;
        }
    }

    /**
     * Lists the last eight runs of every kind, including DQs, oldest first, because all is sorted
     * by date.
     */
    void recent(PdfWriter pdf, Shooter s) {
        pdf.section("Letzte Ergebnisse");
        // For 12 runs this starts at index 4; for fewer than 8 runs it starts at 0.
        for (int i = Math.max(0, s.all.size() - 8); i < s.all.size(); i++) {
            JSONObject o = s.all.get(i);
            String result = o.optBoolean("dq") ? "DQ · " + o.optString("dqReason") : "HF " + formatNumber(o.optDouble("hf")) + " · " + o.optInt("points") + " Punkte";
            pdf.text(dateTime.format(new Date(o.optLong("date"))) + " | " + (o.optString("stage").isEmpty() ? "Training" : o.optString("stage")) + " | " + formatNumber(o.optDouble("time")) + " s | " + result, 9, false, navy);
        }
    }

    /**
     * Plain mean of the key over the whole list; an empty list gives 0.
     */
    double average(List<JSONObject> l, String key) { return avgRange(l, 0, l.size(), key); }
    /**
     * Draws the club logo scaled to fit within 60 by 60 points, keeping its aspect ratio. Its
     * right edge is 40 points from the page edge and its top is at 20. A 120 by 60 logo gets scale
     * 0.5 and is drawn as 60 by 30. The logo is skipped when the context is no MainActivity or no
     * bitmap is returned.
     */
    private void drawClubLogo(PdfWriter pdf){if(!(context instanceof MainActivity))return;Bitmap b=((MainActivity)context).loadClubLogo();if(b==null)return;int max=60;float s=Math.min(max/(float)b.getWidth(),max/(float)b.getHeight());RectF r=new RectF(595-40-b.getWidth()*s,20,595-40,20+b.getHeight()*s);Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);pdf.canvas.drawBitmap(b,null,r,p);}
    /**
     * Mean over the indices a (inclusive) to b (exclusive), returning 0 for an empty range.
     */
    double avgRange(List<JSONObject> l, int a, int b, String key) { double x=0; for(int i=a;i<b;i++)x+=l.get(i).optDouble(key); return b>a?x/(b-a):0; }
    /**
     * Starts at 0, so the result is never negative.
     */
    double max(List<JSONObject> l, String key) { double x=0; for (JSONObject o : l) x=Math.max(x, o.optDouble(key)); return x; }
    /**
     * Needs a non-empty list; with an even count it averages the two middle values, so 4, 6, 7, 9
     * gives 6.5.
     */
    double median(List<JSONObject> l,String key){ArrayList<Double> v=new ArrayList<>(); for(JSONObject o:l)v.add(o.optDouble(key)); Collections.sort(v); int n=v.size(); return n%2==1?v.get(n/2):(v.get(n/2-1)+v.get(n/2))/2.0;}
    /**
     * Population standard deviation of HF, dividing by n; always reads hf, whatever list is
     * passed.
     */
    double stddev(List<JSONObject> l,double avg){double sum=0;for(JSONObject o:l){double d=o.optDouble("hf")-avg;sum+=d*d;}return Math.sqrt(sum/Math.max(1,l.size()));}
    /**
     * Grades the coefficient of variation sd / avg. With sd 1.2 and avg 8, the ratio is 0.15,
     * which gives Konstant. An average of 0 is treated as a ratio of 1, the most unsteady grade.
     */
    String consistency(double sd,double avg){double r=avg==0?1:sd/avg;return r<0.10?"Sehr konstant":(r<0.20?"Konstant":(r<0.35?"Wechselhaft":"Stark schwankend"));}
    /**
     * Values of the key for the last max entries, in chronological order.
     */
    ArrayList<Double> lastValues(List<JSONObject> l,String key,int max){ArrayList<Double>v=new ArrayList<>();for(int i=Math.max(0,l.size()-max);i<l.size();i++)v.add(l.get(i).optDouble(key));return v;}
    /**
     * Percentage of the key hits among all scored hits (a + c + d + m) over the list; the isMiss
     * flag does not enter the result. With no hits, the result is 0.
     */
    double ratio(List<JSONObject> l, String key, boolean isMiss) {
        double count=0, hits=0;
        for (JSONObject o : l) {
            hits += o.optInt(key);
            count += o.optInt("a") + o.optInt("c") + o.optInt("d") + o.optInt("m");
        }
        return count == 0 ? 0 : hits * 100.0 / count;
    }
    /**
     * Relative change in percent between the mean HF of the first and last n runs, with n = min(5,
     * size / 2). A first window averaging 5 and a last averaging 6 gives +20.
     */
    double trend(List<JSONObject> l) {
        if (l.size() < 4) return Double.NaN;
        int n = Math.min(5, l.size() / 2);
        double first = avgRange(l, 0, n, "hf"), last = avgRange(l, l.size() - n, l.size(), "hf");
        // NaN rather than infinity when the first window averages 0.
        return first == 0 ? Double.NaN : (last - first) * 100.0 / first;
    }
    /**
     * German format with two decimals and a comma, so 3.456 becomes 3,46.
     */
    String formatNumber(double d) { return String.format(Locale.GERMANY, "%.2f", d); }
    /**
     * Adds a plus sign to zero and positive values; negative values already carry their minus.
     */
    String signed(double d) { return (d >= 0 ? "+" : "") + formatNumber(d); }
	/**
	 * Plots the last up to 100 valid runs as two 230 by 230 heatmaps side by side: zone shares on
	 * the left, raw hit coordinates on the right. The no-shoot share uses the same a + c + d + m
	 * total as the others. Calling layout before draw gives each view its size. Calling save and
	 * restore around translate keeps the offset from shifting later drawing. The 270 points
	 * reserved hold both views and their labels at top + 246.
	 */
	void heatmaps(PdfWriter pdf,Shooter s){int size=s.valid.size();if(size==0)return;int from=Math.max(0,size-100);int a=0,c=0,d=0,m=0,n=0;ArrayList<String>coords=new ArrayList<>();for(int i=from;i<size;i++){JSONObject o=s.valid.get(i);a+=o.optInt("a");c+=o.optInt("c");d+=o.optInt("d");m+=o.optInt("m");n+=o.optInt("n");JSONArray arr=o.optJSONArray("hitCoords");if(arr!=null)for(int j=0,jn=arr.length();j<jn;j++)coords.add(arr.optString(j));}float total=a+c+d+m;float ap=total==0?0:a*100f/total,cp=total==0?0:c*100f/total,dp=total==0?0:d*100f/total,np=total==0?0:n*100f/total;pdf.section("Trefferverteilung · letzte "+(size-from)+" Läufe");pdf.ensure(270);int top=pdf.y;HitZoneHeatmapView zones=new HitZoneHeatmapView(context);zones.setData(ap,cp,dp,np);zones.layout(0,0,230,230);pdf.canvas.save();pdf.canvas.translate(50,top);zones.draw(pdf.canvas);pdf.canvas.restore();HitPointHeatmapView pts=new HitPointHeatmapView(context);pts.setData(coords);pts.layout(0,0,230,230);pdf.canvas.save();pdf.canvas.translate(320,top);pts.draw(pdf.canvas);pdf.canvas.restore();pdf.draw("Bereiche",9,true,navy,110,top+246);pdf.draw("Präzise",9,true,navy,380,top+246);pdf.y=top+270;}
}

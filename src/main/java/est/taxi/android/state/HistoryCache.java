/*
 * Accumulates pages of order history and serves them newest first. addHistory merges each page
 * into ordersById under that map's lock and records whether more pages may follow. getSortedOrders
 * copies and sorts the stored orders and, while more pages are expected, appends one extra
 * HistorycalOrder built with 1 as the last element. clear, reachable only from this package,
 * returns the cache to its empty state with more pages expected.
 */
package est.taxi.android.state;

import est.taxi.android.json.HistorycalOrder;
import est.taxi.android.json.responses.HistoryResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

public class HistoryCache {
    /**
     * Counts every item received across pages, including ones skipped for a null id or a status
     * other than 100.
     */
    public int count = 0;
    public boolean hasMore = true;
    public final LinkedHashMap<Long, HistorycalOrder> ordersById = new LinkedHashMap<Long, HistorycalOrder>();

    void clear() {
        ordersById.clear();
        count = 0;
        hasMore = true;
    }

    public void addHistory(HistoryResponse r) {
        ArrayList<HistorycalOrder> items = r.getItems();
        // A null or empty page marks the end of history, so later sorted lists get no trailing
        // extra element.
        if (items == null || items.size() == 0) {
            hasMore = false;
            return;
        }
        synchronized (ordersById) {
            count += items.size();
            for (HistorycalOrder item : items) {
                Long orderId = item.getOrderId();
                if(orderId == null) {
                    continue;
                }
                // Only status 100 orders are kept; a repeated id replaces the stored order but
                // keeps its original position in the LinkedHashMap.
                if (item.getOrderStatus() == 100) {
                    ordersById.put(orderId, item);
                }
            }
        }
        hasMore = true;
    }

    public ArrayList<HistorycalOrder> getSortedOrders() {
        synchronized (ordersById) {
            if (ordersById.size() == 0) {
                // Returns null rather than an empty list when nothing is stored, even if more
                // pages are expected.
                return null;
            }
            ArrayList<HistorycalOrder> result = new ArrayList<HistorycalOrder>(ordersById.size());
            result.addAll(ordersById.values());
            Collections.sort(result, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareByStart((HistorycalOrder) lhs, (HistorycalOrder) rhs);
                }

                public int compareByStart(HistorycalOrder one, HistorycalOrder other) {
                    long oneStart = one.getStartTime();
                    long otherStart = other.getStartTime();
                    // Sorts in descending start time, so starts 100, 300, 200 come out as 300,
                    // 200, 100.
                    if (oneStart > otherStart) {
                        return -1;
                    }
                    if (oneStart < otherStart) {
                        return 1;
                    }
                    return 0;
                }
            });
            if (hasMore) {
                result.add(new HistorycalOrder(1));
            }
            return result;
        }
    }
}

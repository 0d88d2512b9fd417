/*
 * Holds a computed trip price: the cost, distance, calculation id, contractor, route positions and
 * an optional breakdown of the price. onChanged parses the top-level values and builds Details,
 * which in turn builds up to three DetailsGroup lists of DetailsElement entries from nested
 * objects. The from, to and discount values are stored straight in the JSON by their setters and
 * read back from it, with no cached field.
 */
package est.taxi.android.json;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;
import est.taxi.android.log.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Расчитанные расстояние, цена, позиции на маршруте за поездку.
 */
public class PsgrCalcCostResult extends SMapJSON {

    /*********************** ПОЛЯ ********************************************/

    // << ПОЛЯ >>

    private double cost;
    private long distance;
    private long calcCostId;
    private long contractorId;

    /**
     * Rebuilt on each change, and read only through getPositions, which returns a copy.
     */
    private ArrayList<PsgrPosition> positions;

    /**
     * Holds the request passed to setRequest; nothing in this class reads it back.
     */
    private SMapJSON request;

    /**
     * Сведения для калькулятора отображения расчета стоимости заказа
     */
    Details details;

    /*********************** Конструкторы ********************************************/

    // << КОНСТРУКТОРЫ >>

	public PsgrCalcCostResult() {
		super();
		this.loadFromString((String)null);
	}

	/*********************** Изменения ********************************************/

	@Override
	public JsonModel createEmpty() {
		return new PsgrCalcCostResult();
	}

    @Override
    protected void onChanged() {
        super.onChanged();
		if (this.isEmpty()) return;

        // calcCostId and contractorId default to -1 when their keys are missing, while cost and
        // distance default to 0.
        calcCostId = getLong("calc-cost-id", -1);
        cost = getDouble("cost", 0d);
        distance = getLong("dist", 0);

        JSONArray posJsonArray = getJsonArray("pos");
        positions = new ArrayList<>();
        synchronized (positions) {
            if (posJsonArray != null && posJsonArray.length() > 0) {
                for (int i = 0; i < posJsonArray.length(); i++) {
                    try {
                        // A position that is not a JSON object is logged and skipped.
                        positions.add(new PsgrPosition(posJsonArray.getJSONObject(i)));
                    } catch (JSONException e) {
                        Logger.logExceptionDetails("PsgrCalcCostResult", "", e);
                    }
                }
            }
        }
        contractorId = getLong("contractor-id", -1);

        // -- details
		JSONObject detailsJson = (JSONObject) getObject("details");
		if (detailsJson != null) {
			details = new Details(detailsJson);
        }
    }

	/*********************** Геттеры ********************************************/

    public long getCalcCostId() {
        return calcCostId;
    }

    public double getCost() {
        return cost;
    }

    public long getDistance() {
        return distance;
    }

    public long getContractorId() {
        return contractorId;
    }

	/**
	 * Creates an empty list on first use and otherwise returns a copy made under the list's lock.
	 */
	public ArrayList<PsgrPosition> getPositions() {
		if (positions == null) {
			positions = new ArrayList<>();
		}
        synchronized (positions) {
		return new ArrayList<>(positions);
		}
    }

	public Details getDetails() {
		return details;
	}

	/**
	 * Запрос, по которому рассчитана стоимость.
	 */
	public void setRequest(SMapJSON request) {
		this.request = request;
	}

	/**
	 * Stored only in the JSON under "aFrom" and read back by getFrom, which gives "" when it was
	 * never set.
	 */
	public void setFrom(String cost) {
		put("aFrom", cost);
	}

	public void setTo(String cost) {
		put("aTo", cost);
	}

	/**
	 * Stored under "discount"; getDiscount reads it back and gives 0 when it is absent.
	 */
	public void setDiscount(double discount) {
		put("discount", discount);
	}

	public String getFrom() {
		return optStringOr("aFrom", "");
	}

	public String getTo() {
		return optStringOr("aTo", "");
	}

	public double getDiscount() {
		return getDouble("discount", 0);
	}

	/*********************** Подклассы ********************************************/

	public static class Details extends SMapJSON {

		public DetailsGroup tripDetails;
		public DetailsGroup tripDetailsClose;

		public DetailsGroup contractorTripDetailsClose;

		public Details(JSONObject source) {
			setJson(source);
		}

		@Override
		protected void onChanged() {
			JSONObject tripDetailsSource = (JSONObject) getObject("trip-details");
			if (tripDetailsSource != null) {
				tripDetails = new DetailsGroup(tripDetailsSource);
			}

			JSONObject tripDetailsCloseSource = (JSONObject) getObject("trip-details-close");
			if (tripDetailsCloseSource != null) {
				tripDetailsClose = new DetailsGroup(tripDetailsCloseSource);
			}

			JSONObject contractorTripDetailsCloseSource = (JSONObject) getObject("contractor-trip-details-close");
			if (contractorTripDetailsCloseSource != null) {
				contractorTripDetailsClose = new DetailsGroup(contractorTripDetailsCloseSource);
			}
		}

		@Override
		public JsonModel createEmpty() {
			// Returns null because these nested models are built only from their parent's JSON,
			// never empty.
			return null;
		}

		@Override
		public String getName() {
			return null;
		}
	}

	/**
	 * One group of a breakdown: its main lines, its extra lines and a discount that defaults to 0.
	 */
	public static class DetailsGroup extends SMapJSON {

		public ArrayList<DetailsElement> details;
		public ArrayList<DetailsElement> additionalDetails;

		public float discount;

		public DetailsGroup(JSONObject source) {
			setJson(source);
		}

		@Override
		protected void onChanged() {
			JSONArray detailsSource = getJsonArray("trip-details");
			// Both lists are rebuilt on each change and sized to their source arrays, so a missing
			// array gives an empty list rather than null.
			details = new ArrayList<>(detailsSource == null ? 0 : detailsSource.length());
			for (int i = 0; detailsSource != null && i < detailsSource.length(); i++) {
				try {
					DetailsElement element = new DetailsElement((JSONObject) detailsSource.get(i));
					details.add(element);
				} catch (Exception ignored) {}

			}

			JSONArray additionalSource = (JSONArray) getObject("additional-trip-details");
			additionalDetails = new ArrayList<>(additionalSource == null ? 0 : additionalSource.length());
			for (int i = 0; additionalSource != null && i < additionalSource.length(); i++) {
				try {
					DetailsElement element = new DetailsElement((JSONObject) additionalSource.get(i));
					additionalDetails.add(element);
				} catch (Exception ignored) {}

			}

			discount = getFloat("discount", 0);

		}

		@Override
		public JsonModel createEmpty() {
			return null;
		}

		@Override
		public String getName() {
			return null;
		}
	}

	/**
	 * A single breakdown line whose sum, units, code and name are read from the JSON on each call.
	 */
	public static class DetailsElement extends SMapJSON {
		public DetailsElement(JSONObject json) {
			setJson(json);
		}

		public Double getSum() {
			return optDouble("sum");
		}

		public Double getUnits() {
			return optDouble("units");
		}

		public String getCode() {
			return optString("code");
		}

		public String getElementName() {
			return optString("name");
		}

		@Override
		public JsonModel createEmpty() {
			return null;
		}

		@Override
		public String getName() {
			return null;
		}
	}

    /**
     * Название JSON-объекта
     */
    @Override
    public String getName() {
        return "psgr-calc-cost-result";
    }
}

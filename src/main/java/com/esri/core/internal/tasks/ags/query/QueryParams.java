package com.esri.core.internal.tasks.ags.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.f_2;
import com.esri.core.internal.util.a;
import com.esri.core.internal.util.d;
import com.esri.core.map.DynamicLayerInfo;
import com.esri.core.map.TimeExtent;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.ags.query.OrderByFields;
import com.esri.core.tasks.query.Order;
import com.esri.core.tasks.query.OutStatistics;
import com.esri.core.tasks.query.QueryParameters;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data structure representing all of the query parameters.
 *
 */
public class QueryParams extends f_2 {
  
  private static final long serialVersionUID = 1L;
  String text;
  SpatialRelationship spatialRel;
  protected Geometry geometry;
  protected String whereClause;
  // spatial reference stuff
  protected SpatialReference inSpatialReference;
  SpatialReference outSpatialReference;
  // output fields
  protected String[] outFields;
  protected long[] objectIds;
  /**
   * The JSON form writes returnGeometry only when it is false. The request map always writes it.
   */
  protected boolean returnGeometry = true;
  protected boolean returnIdsOnly = false;
  /**
   * 0 means no maxAllowableOffset is sent. Only positive values reach the request.
   */
  double maxAllowableOffset = 0;
  
  /**
   * Iteration order of this map decides the order of the orderByFields value. A map set through
   * setOrderByFieldsLegacy is a HashMap and has no fixed order.
   */
  protected Map<String, Order> orderByFields;
  String[] groupByFields;
  OutStatistics[] outStatistics;


  /**
   * Return this as a JSON string.
   *
   * @return Query parameters as a JSON string.
   */
  public String toJsonString() {

    StringBuilder sb = new StringBuilder();

    sb.append("{");

    if (!a.a(whereClause)) {
      sb.append(",\"where\":\"" + whereClause + "\"");
    }

    if (geometry != null) {
      // If geometry serialization throws, geometryToJson fails before anything is appended, so no
      // geometry key is written. If a later step throws, the keys already appended stay in the
      // output.
      try {
        sb.append(
            ",\"geometry\":" + GeometryEngine.geometryToJson(null, geometry));

        if (inSpatialReference != null) {
          sb.append(",\"inSR\":" + Integer.toString(inSpatialReference.getID()));
        }
        sb.append(",\"geometryType\":\""
            + d.a(geometry.getType()) + "\"");

        // give spatial relationship default if null
        SpatialRelationship spatialRelValidated = spatialRel != null ? spatialRel : SpatialRelationship.INTERSECTS;

        sb.append(",\"spatialRel\":\"" + spatialRelValidated.getValue() + "\"");

      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    if (outSpatialReference != null) {
      sb.append(",\"outSR\":" + Integer.toString(outSpatialReference.getID()));
    }

    if (!returnGeometry) {
      sb.append(",\"returnGeometry\":false");
    }

    if (returnIdsOnly) {
      sb.append(",\"returnIdsOnly\":true");
    }
    
    // -1 is the only value that suppresses maxFeatures. 0 and other negative values are still
    // written.
    if(maxFeatures != -1)
    {
      sb.append(",\"maxFeatures\":" + maxFeatures);
    }

    if (!a.a(outFields)) {
      sb.append(",\"outFields\":\"" + a.a(outFields, ",") + "\"");
    }

    if (!a.a(objectIds)) {
      sb.append(",\"objectIds\":\"" + a.a(objectIds, ",") + "\"");
    }
    
    if (orderByFields != null && !orderByFields.isEmpty()) {
      StringBuilder orderByFieldsValue = new StringBuilder();
      boolean first = true;
      // Keys are joined in the map's own iteration order, with the order lowercased: ASC on NAME
      // and DESC on POP give "NAME asc,POP desc". A key with a null Order is written as the bare
      // field name. Keys that a.a rejects are skipped, and if every key is skipped the parameter
      // is left out.
      for (String s : orderByFields.keySet()) {
        if (a.a(s)) {
          continue;
        }
        if (first) {
          first = false;
        } else {
          orderByFieldsValue.append(',');
        }
        orderByFieldsValue.append(s);
        Order order = orderByFields.get(s);
        if (order != null) {
          orderByFieldsValue.append(' ').append(
              order.toString().toLowerCase());
        }
      }
      if (orderByFieldsValue.length() > 0) {
        sb.append(",\"orderByFields\":\"" + orderByFieldsValue.toString() + "\"");
      }
    }

    if (!a.a(groupByFields)) {
      sb.append(",\"groupByFieldsForStatistics\":\"" + a.a(groupByFields, ",") + "\"");
    }

    if (!a.a(outStatistics)) {
      StringBuilder reprs = new StringBuilder();
      reprs.append('[');
      boolean first = true;
      // Null and empty statistics are skipped. If every element is skipped, outStatistics is still
      // written as [].
      for (OutStatistics o : outStatistics) {
        if (o == null || o.isEmpty()) {
          continue;
        }
        if (first) {
          first = false;
        } else {
          reprs.append(',');
        }
        reprs.append(o.toJson());
      }
      reprs.append(']');
      sb.append(",\"outStatistics\":" + reprs.toString());
    }

    sb.append("}");

    if (sb.length() > 2) {
      // Every entry above is appended with a leading comma, so the comma right after "{" is cut
      // here. "{}" has length 2 and holds no entries, so only a longer string is touched:
      // "{,\"returnIdsOnly\":true}" becomes "{\"returnIdsOnly\":true}".
      sb.delete(1, 2); // removes first comma
    }

    return sb.toString();
  }

  /**
   * Get this query parameters as a map of the corresponding REST query names pointing to string values.
   *
   * @return map of parameters
   */
  @Override
  public Map<String, String> generateRequestParams() {
    // LinkedHashMap keeps insertion order, so parameters come out in the order they are put below,
    // with "layer" first.
    Map<String, String> params = new LinkedHashMap<String, String>();

    if (hasDynamicLayerInfo()) {
      try {
        params.put("layer", this.dynamicLayerInfo.toJson());
      } catch (Exception e1) {
        e1.printStackTrace();
      }
    }
    
    if (!a.a(text)) {
      params.put("text", text);
    }
    
    if (!a.a(whereClause)) {
      params.put("where", whereClause);
    }

    if (geometry != null) {
      try {
        params.put("geometry", GeometryEngine.geometryToJson(null, geometry));
        
        if (inSpatialReference != null) {
          // A positive ID is sent as a plain wkid. Otherwise the reference goes out as a JSON
          // object with a "wkt" member holding getText().
          if(inSpatialReference.getID() > 0) {
            params.put("inSR", Integer.toString(inSpatialReference.getID()));
          } else {
            JSONObject jsonObj = new JSONObject();
            try {
              jsonObj.put("wkt", inSpatialReference.getText());
            } catch (JSONException e) {
              e.printStackTrace();
            }
            params.put("inSR",jsonObj.toString());
          }
        }
        params.put("geometryType", d.a(geometry.getType()));
        
        // give spatial relationship default if null
        SpatialRelationship spatialRelValidated = spatialRel != null ? spatialRel : SpatialRelationship.INTERSECTS;

        params.put("spatialRel", spatialRelValidated.getValue());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    
    if (outSpatialReference != null) { 
      // Uses the same rule as inSR: a positive ID is sent as a number, anything else as {"wkt":
      // ...}.
      if(outSpatialReference.getID() > 0) {
        params.put("outSR", Integer.toString(outSpatialReference.getID()));
      } else {
        JSONObject jsonObj = new JSONObject();
        try {
          jsonObj.put("wkt", outSpatialReference.getText());
        } catch (JSONException e) {
          e.printStackTrace();
        }
        params.put("outSR", jsonObj.toString());
      }
    }

    // Only a positive offset is sent. The default 0, negative values and NaN are all left out.
    if (maxAllowableOffset > 0) {
      params.put("maxAllowableOffset", Double.toString(maxAllowableOffset));
    }

    // These two are always sent here, unlike toJsonString, which writes them only when they differ
    // from their defaults.
    params.put("returnGeometry", Boolean.toString(returnGeometry));
    params.put("returnIdsOnly", Boolean.toString(returnIdsOnly));

    if (!a.a(outFields)) {
      params.put("outFields", a.a(outFields, ","));
    }
    
    if(!a.a(objectIds)) {
      params.put("objectIds", a.a(objectIds, ","));
    }
    
    if (timeExtent != null) {
      // The time value is whatever timeExtent.toString() produces.
      params.put("time", timeExtent.toString());
    }
    
    if (orderByFields != null && !orderByFields.isEmpty()) {
      StringBuilder orderByFieldsValue = new StringBuilder();
      boolean first = true;
      // Keys are joined in the map's own iteration order, with the order lowercased: ASC on NAME
      // and DESC on POP give "NAME asc,POP desc". A key with a null Order is sent as the bare
      // field name. Keys that a.a rejects are skipped, and if every key is skipped the parameter
      // is left out.
      for (String s : orderByFields.keySet()) {
        if (a.a(s)) {
          continue;
        }
        if (first) {
          first = false;
        } else {
          orderByFieldsValue.append(',');
        }
        orderByFieldsValue.append(s);
        Order order = orderByFields.get(s);
        if (order != null) {
          orderByFieldsValue.append(' ').append(
              order.toString().toLowerCase());
        }
      }
      if (orderByFieldsValue.length() > 0) {
        params.put("orderByFields", orderByFieldsValue.toString());
      }
    }

    if (!a.a(groupByFields)) {
      params.put("groupByFieldsForStatistics", a.a(groupByFields, ","));
    }

    if (!a.a(this.outStatistics)) {
      StringBuilder reprs = new StringBuilder();
      reprs.append('[');
      boolean first = true;
      // Null and empty statistics are skipped. The array check above only looks at the array
      // itself, so if every element is skipped the value is still sent as "[]".
      for (OutStatistics o : this.outStatistics) {
        if (o == null || o.isEmpty()) {
          continue;
        }
        if (first) {
          first = false;
        } else {
          reprs.append(',');
        }
        reprs.append(o.toJson());
      }
      reprs.append(']');
      params.put("outStatistics", reprs.toString());
    }

    // Always sent, with false when not requested.
    params.put("returnZ", Boolean.toString(returnZ));
    params.put("returnM", Boolean.toString(returnM));
    
    if (gdbVersion != null) {
      params.put("gdbVersion", gdbVersion);
    }
        
    // -1 is the only value that suppresses maxFeatures. 0 and other negative values are still
    // sent.
    if(maxFeatures != -1)
    {
      params.put("maxFeatures", Integer.toString(maxFeatures));
    }

    return params;
  }

  /**
   * Get the maximum number of records that the query will return on the server
   * side. If set to -1, this parameter will not be utilized in the request.
   *
   * @return the maxRecordAllowed
   */
  public int getMaxFeatures() {
    return maxFeatures;
  }
  /**
   * Set the maximum number of records that the query will return on the server
   * side. If set to -1, this parameter will not be utilized in the request.
   *
   * @param maxFeatures the maxRecordAllowed to set
   */
  public void setMaxFeatures(int maxFeatures) {
    this.maxFeatures = maxFeatures;
  }
  
  /**
   * Get the Dynamic Layer Info with this query.
   * 
   * @return Dynamic Layer Info.
   */
  public DynamicLayerInfo getDynamicLayerInfo() {
    return dynamicLayerInfo;
  }
  
  /**
   * Set the DynamicLayerInfo to be used for Querying a layer which is 
   * inside a data source (of a dynamic map service) that is defined via a 
   * DynamicLayerInfo description.
   * @param dynamicLayerInfo the dynamic layer info to send with the query.
   */
  public void setDynamicLayerInfo(DynamicLayerInfo dynamicLayerInfo) {
    this.dynamicLayerInfo = dynamicLayerInfo;
  }
  
  /**
   * Check if this query has Dynamic Layer Info with it.
   * 
   * @return True when DynamicLayerInfo exists, else false.
   */
  public boolean hasDynamicLayerInfo() {
    return this.dynamicLayerInfo != null;
  }


  /**
   * -1 means the maxFeatures parameter is not sent.
   */
  protected int maxFeatures = -1;
  DynamicLayerInfo dynamicLayerInfo;
  
  /**
   * Returns the object ids of features on which the query is performed. The "objectIds" parameter
   * specify object ids for features matching the query criteria.
   * @return object ids
   */
   public long[] getObjectIds() {
     return objectIds;
   }

   /**
    * Sets array of object ids of features. The default is null.
    * @param objectIds array of Object IDs.
    */
   public void setObjectIds(long[] objectIds) {
     this.objectIds = objectIds;
   }

  /**
   * Returns a query where clause (for an attribute query).
   *
   * @return WHERE clause
   */
  public String getWhereClause() {
    return whereClause;
  }

  /**
   * Sets a query where clause (for an attribute query).
   *
   * @param where
   *          the WHERE clause to set
   */
  public QueryParams setWhereClause(String where) {
    whereClause = where;
    return this;
  }

  /**
   * @return the text
   */
  public String getText() {
    return text;
  }

  /**
   * @param text the text to set
   */
  public QueryParams setText(String text) {
    this.text = text;
    return this;
  }

  /**
   * Returns the maxAllowableOffset parameter. This parameter indicates the maximum allowable offset to
   * be used for generalizing geometries. The default is 0.
   * @return the maxAllowableOffset
   */
  public double getMaxAllowableOffset() {
    return maxAllowableOffset;
  }


  /**
   * Set the maxAllowableOffset parameter.
   *
   * @param maxAllowableOffset
   *          the maxAllowableOffset to set
   */
  public void setMaxAllowableOffset(double maxAllowableOffset) {
    this.maxAllowableOffset = maxAllowableOffset;
  }

  /**
   * Returns the spatialRel parameter
   * @return the spatialRel
   */
  public SpatialRelationship getSpatialRel() {
    return spatialRel;
  }

  /**
   * Sets the spatialRel parameter
   * @param spatialRel the spatialRel to set
   */
  public QueryParams setSpatialRel(SpatialRelationship spatialRel) {
    this.spatialRel = spatialRel;
    return this;
  }

  /**
   * Returns the spatial reference of the output geometries.
   * @return the outSpatialReference
   */
  public SpatialReference getOutSpatialReference() {
    return outSpatialReference;
  }

  /**
   * Set the outSpatialReference to be used for output/result of the query statement.
   * @param outSpatialReference the outSpatialReference to set
   */
  public QueryParams setOutSpatialReference(SpatialReference outSpatialReference) {
    this.outSpatialReference = outSpatialReference;
    return this;
  }

  /**
   * Returns the returnGeometry option. If true (default), the result includes geometry.
   * @return the returnGeometry
   */
  public boolean isReturnGeometry() {
    return returnGeometry;
  }


  /**
   * Sets the returnGeometry option. If true (default), the result includes geometry.
   * @param returnGeometry the returnGeometry to set
   */
  public QueryParams setReturnGeometry(boolean returnGeometry) {
    this.returnGeometry = returnGeometry;
    return this;
  }

  /**
   * Gets returnIdsOnly parameter. If true the result contains only OBJECTIDs. Default is false.
   * @return the returnIdsOnly
   */
  public boolean isReturnIdsOnly() {
    return returnIdsOnly;
  }

  /**
   * Set the returnIdsOnly parameter. If true the result contains only OBJECTIDs. Default is false.
   * @param returnIdsOnly
   */
  public QueryParams setReturnIdsOnly(boolean returnIdsOnly) {
    this.returnIdsOnly = returnIdsOnly;
    return this;
  }

  /**
   * Returns the names of the output fields.
   * @return the outFields
   */
  public String[] getOutFields() {
    return outFields;
  }


  /**
   * Sets the names of the output fields.
   * @param outFields
   */
  public QueryParams setOutFields(String[] outFields) {
    this.outFields = outFields;
    return this;
  }

  /**
   * Returns the inSpatialReference
   * @return the inSpatialReference
   */
  public SpatialReference getInSpatialReference() {
    return inSpatialReference;
  }

  /**
   * Sets the inSpatialReference
   * @param inSpatialReference the inSpatialReference to set
   */
  public void setInSpatialReference(SpatialReference inSpatialReference) {
    this.inSpatialReference = inSpatialReference;
  }

  /**
   * Get the time extent to use for the query operation.
   * @return The time extent.
   */
  public TimeExtent getTimeExtent() {
    return timeExtent;
  }

  /**
   * Set the time extent to use for the query. This limits the scope of the
   * query only to features that are defined within the time extent.
   * @param timeExtent The time extent.
   */
  public void setTimeExtent(TimeExtent timeExtent) {
    this.timeExtent = timeExtent;
  }

  TimeExtent timeExtent;

  @Override
  public boolean validate() {
    return true;
  }

  /**
   * Convenience method to create an internal implementation of query params
   * from the public QueryParameters.
   *
   * @param legacyParams the parameters to copy from; may be null
   * @return the new query params, or null if legacyParams is null
   */
  public static QueryParams fromParameters(QueryParameters legacyParams) {
    // Copies only the fields listed below. Order by, group by, statistics, time, returnZ, returnM,
    // gdbVersion, maxFeatures and dynamic layer info keep their defaults.
    if (legacyParams == null) {
      return null;
    }
    QueryParams internalParams = new QueryParams();
    internalParams.setWhereClause(legacyParams.getWhere());
    internalParams.setText(legacyParams.getText());
    internalParams.setGeometry(legacyParams.getGeometry());
    internalParams.setSpatialRel(legacyParams.getSpatialRelationship());
    internalParams.setInSpatialReference(legacyParams
        .getInSpatialReference());
    internalParams.setOutSpatialReference(legacyParams
        .getOutSpatialReference());
    internalParams.setReturnGeometry(legacyParams.isReturnGeometry());
    internalParams.setOutFields(legacyParams.getOutFields());
    internalParams.setObjectIds(legacyParams.getObjectIds());
    internalParams.setReturnIdsOnly(legacyParams.isReturnIdsOnly());
    internalParams.setMaxAllowableOffset(legacyParams.getMaxAllowableOffset());
    return internalParams;
  }

  /**
   * Rebuilds a reference from its wkid when the ID is positive, otherwise from its text. A null
   * input returns null. A reference with no text is returned unchanged. If creating from text
   * throws, the exception is printed and null is returned.
   */
  static final SpatialReference resolveSpatialReference(final SpatialReference sr) {

    SpatialReference spatialRHolder = null;
    boolean isCreateWKID = false;

    if (sr != null && sr.getID() > 0)
    {
      isCreateWKID = true;
    }

    if (isCreateWKID)
    {
      // create using the wkid
      spatialRHolder = SpatialReference.create(sr.getID());
    } else {
      if (sr == null) return spatialRHolder;
      // without a wkid or well-known-text the given reference is returned as is
      if (sr.getText() == null) return sr;

      // create using text, well-known-text
      try
      {
        spatialRHolder = SpatialReference.create(sr.getText());
      }
      catch (Exception wktException)
      {
        wktException.printStackTrace();
      }
    }

    return spatialRHolder;
  }

  public Geometry getGeometry() {
    return geometry;
  }

  public void setGeometry(Geometry geometry) {
    this.geometry = geometry;
  }

  public Map<String, Order> getOrderByFields() {
    return orderByFields;
  }

  @Deprecated
  public Map<String, OrderByFields> getOrderByFieldsLegacy() {
    return convertToOrderByFields(orderByFields);
  }

  public void setOrderByFields(Map<String, Order> orderByFields) {
    this.orderByFields = orderByFields;
  }

  @Deprecated
  public void setOrderByFieldsLegacy(Map<String, OrderByFields> orderByFields) {
    this.orderByFields = convertToOrder(orderByFields);
  }

  public String[] getGroupByFields() {
    return groupByFields;
  }

  public void setGroupByFields(String[] groupByFields) {
    this.groupByFields = groupByFields;
  }

  public OutStatistics[] getOutStatistics() {
    return outStatistics;
  }

  public void setOutStatistics(OutStatistics[] outStatistics) {
    this.outStatistics = outStatistics;
  }

  @Deprecated
  public void setOutStatisticsLegacy(com.esri.core.tasks.ags.query.OutStatistics[] outStatistics) {
    this.outStatistics = convertOutStatistics(outStatistics);
  }

  private Map<String, Order> convertToOrder(Map<String, OrderByFields> orderByFields) {
    if (orderByFields == null) {
      return null;
    }
    // A new HashMap is built, so the caller's key order is not kept. Later changes to the passed
    // map do not reach this object.
    Map<String, Order> fieldMap = new HashMap<String, Order>();
    Set<Entry<String, OrderByFields>> set = orderByFields.entrySet();
    for (Entry<String, OrderByFields> entry : set) {
      // Any value other than OrderByFields.ASC, including null, becomes Order.DESC.
      Order order = entry.getValue() == OrderByFields.ASC ? Order.ASC
          : Order.DESC;
      fieldMap.put(entry.getKey(), order);
    }
    return fieldMap;
  }

  private Map<String, OrderByFields> convertToOrderByFields(Map<String, Order> orderBy) {
    if (orderBy == null) {
      return null;
    }
    // Returns a fresh map, so edits to it are not written back into orderByFields.
    Map<String, OrderByFields> fieldMap = new HashMap<String, OrderByFields>();
    Set<Entry<String, Order>> set = orderBy.entrySet();
    for (Entry<String, Order> entry : set) {
      // Any value other than Order.ASC, including null, becomes OrderByFields.DESC.
      OrderByFields order = entry.getValue() == Order.ASC ? OrderByFields.ASC
          : OrderByFields.DESC;
      fieldMap.put(entry.getKey(), order);
    }
    return fieldMap;
  }

  private OutStatistics[] convertOutStatistics(com.esri.core.tasks.ags.query.OutStatistics[] outStatistics) {
    if (outStatistics == null) {
      return null;
    }
    // The result has the same length and order as the input, one new internal OutStatistics per
    // legacy entry.
    OutStatistics[] outStatistics2 = new OutStatistics[outStatistics.length];
    int i = 0;
    for (com.esri.core.tasks.ags.query.OutStatistics outStatistics2OnLegacy : outStatistics) {
      OutStatistics outStatistics2OnInternal = new OutStatistics(
          convertStatisticsType(outStatistics2OnLegacy.getType()),
          outStatistics2OnLegacy.getOnStatisticField(),
          outStatistics2OnLegacy.getOutStatisticFieldName());
      outStatistics2[i++] = outStatistics2OnInternal;
    }

    return outStatistics2;
  }

  private OutStatistics.Type convertStatisticsType(
      com.esri.core.tasks.ags.query.OutStatistics.Type type) {
    // A null type stays null. A constant not listed below also falls through to null.
    if (type == null) {
      return null;
    }

    OutStatistics.Type type2 = null;
    switch (type) {
    case AVG:
      type2 = OutStatistics.Type.AVG;
      break;
    case COUNT:
      type2 = OutStatistics.Type.COUNT;
      break;
    case MAX:
      type2 = OutStatistics.Type.MAX;
      break;
    case MIN:
      type2 = OutStatistics.Type.MIN;
      break;
    case STDDEV:
      type2 = OutStatistics.Type.STDDEV;
      break;
    case SUM:
      type2 = OutStatistics.Type.SUM;
      break;
    case VAR:
      type2 = OutStatistics.Type.VAR;
      break;
    default:
      break;
    }
    return type2;
  }

  boolean returnZ = false;
  boolean returnM = false;
  String gdbVersion = null;

  /**
   * Return Z (If true, Z values will be returned if the layer has Z values. Otherwise, by default or if false it will not be returned. Default is false).
   * */
  public boolean isReturnZ() {
    return returnZ;
  }

  /**
   * Sets the returnZ parameter.
   *
   * @param returnZ whether Z values are requested
   */
  public void setReturnZ(boolean returnZ) {
    this.returnZ = returnZ;
  }

  /**
   * Return M (If true, M values will be returned if the layer has M values. Otherwise, by default or if false it will not be returned. Default is false)
   * */
  public boolean isReturnM() {
    return returnM;
  }

  /**
   * Sets the returnM parameter.
   *
   * @param returnM whether M values are requested
   */
  public void setReturnM(boolean returnM) {
    this.returnM = returnM;
  }

  /**
   * Sets the gdbVersion parameter.
   * Use this if desired to perform query on a GDB version other than the default.
   *
   * @param gdbVersion
   */
  public void setGdbVersion(String gdbVersion) {
    this.gdbVersion = gdbVersion;

  }

  /**
   * Returns the gdbVersion to use for querying.
   *
   * @return gdbversion
   */
  public String getGdbVersion() {
    return gdbVersion;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result
        + ((timeExtent == null) ? 0 : timeExtent.hashCode());
    result = prime * result
        + ((dynamicLayerInfo == null) ? 0 : dynamicLayerInfo.hashCode());
    result = prime * result
        + ((geometry == null) ? 0 : geometry.hashCode());
    result = prime * result + Arrays.hashCode(groupByFields);
    result = prime * result
        + ((inSpatialReference == null) ? 0 : inSpatialReference.hashCode());
    long temp;
    temp = Double.doubleToLongBits(maxAllowableOffset);
    // Folds the 64 bits of the double into an int, the same way Double.hashCode does, to match the
    // bitwise comparison in equals.
    result = prime * result + (int) (temp ^ (temp >>> 32));
    result = prime * result + maxFeatures;
    result = prime * result + Arrays.hashCode(objectIds);
    result = prime * result
        + ((orderByFields == null) ? 0 : orderByFields.hashCode());
    result = prime * result + Arrays.hashCode(outFields);
    result = prime * result
        + ((outSpatialReference == null) ? 0 : outSpatialReference.hashCode());
    result = prime * result + Arrays.hashCode(outStatistics);
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    result = prime * result + (returnGeometry ? 1231 : 1237);
    result = prime * result + (returnIdsOnly ? 1231 : 1237);
    result = prime * result
        + ((spatialRel == null) ? 0 : spatialRel.hashCode());
    result = prime * result + ((text == null) ? 0 : text.hashCode());
    result = prime * result
        + ((whereClause == null) ? 0 : whereClause.hashCode());
    result = prime * result + (returnZ ? 1231 : 1237);
    result = prime * result + (returnM ? 1231 : 1237);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // An exact class match is required, so a subclass instance is never equal to a QueryParams.
    if (getClass() != obj.getClass()) {
      return false;
    }
    QueryParams other = (QueryParams) obj;
    if (timeExtent == null) {
      if (other.timeExtent != null) {
        return false;
      }
    } else if (!timeExtent.equals(other.timeExtent)) {
      return false;
    }
    if (dynamicLayerInfo == null) {
      if (other.dynamicLayerInfo != null) {
        return false;
      }
    } else if (!dynamicLayerInfo.equals(other.dynamicLayerInfo)) {
      return false;
    }
    if (geometry == null) {
      if (other.geometry != null) {
        return false;
      }
    } else if (!geometry.equals(other.geometry)) {
      return false;
    }
    if (!Arrays.equals(groupByFields, other.groupByFields)) {
      return false;
    }
    if (inSpatialReference == null) {
      if (other.inSpatialReference != null) {
        return false;
      }
    } else if (!inSpatialReference.equals(other.inSpatialReference)) {
      return false;
    }
    // Comparing the raw bits makes NaN equal to NaN and keeps 0.0 apart from -0.0. This agrees
    // with hashCode.
    if (Double.doubleToLongBits(maxAllowableOffset) != Double
        .doubleToLongBits(other.maxAllowableOffset)) {
      return false;
    }
    if (maxFeatures != other.maxFeatures) {
      return false;
    }
    // Arrays are compared element by element, matching Arrays.hashCode above. Two distinct arrays
    // with the same contents are therefore equal.
    if (!Arrays.equals(objectIds, other.objectIds)) {
      return false;
    }
    if (orderByFields == null) {
      if (other.orderByFields != null) {
        return false;
      }
    } else if (!orderByFields.equals(other.orderByFields)) {
      return false;
    }
    if (!Arrays.equals(outFields, other.outFields)) {
      return false;
    }
    if (outSpatialReference == null) {
      if (other.outSpatialReference != null) {
        return false;
      }
    } else if (!outSpatialReference.equals(other.outSpatialReference)) {
      return false;
    }
    if (!Arrays.equals(outStatistics, other.outStatistics)) {
      return false;
    }
    if (returnGeometry != other.returnGeometry) {
      return false;
    }
    if (returnIdsOnly != other.returnIdsOnly) {
      return false;
    }
    if (spatialRel != other.spatialRel) {
      return false;
    }
    if (text == null) {
      if (other.text != null) {
        return false;
      }
    } else if (!text.equals(other.text)) {
      return false;
    }
    if (whereClause == null) {
      if (other.whereClause != null) {
        return false;
      }
    } else if (!whereClause.equals(other.whereClause)) {
      return false;
    }
    if (isReturnZ() != other.returnZ) {
      return false;
    }
    if (isReturnM() != other.returnM) {
      return false;
    }
    return true;
  }

}

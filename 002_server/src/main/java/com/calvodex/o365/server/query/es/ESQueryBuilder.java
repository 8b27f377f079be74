/*
 * Turns a report query into an index search, picking the indices from its time bounds, translating
 * its criteria tree and, for grouped queries, adding a composite aggregation. getQuery is the
 * entry point: it calls toESCriteria, which recurses over the criteria and converts each value
 * with toESValue before choosing a query per comparator. For a grouped query,
 * getGroupByAggregation builds the buckets and metrics from the query's group-by and select
 * columns. Paging of buckets follows the query's page operation and next-page key.
 */
package com.calvodex.o365.server.query.es;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESIndexSplittingHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESRetriever;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.rules.Operator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.DateHistogramValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

/**
 * Turns report queries and criteria into searches of the index: criteria become bool, term(s),
 * range and wildcard queries; a grouped query becomes a composite aggregation of its group-by
 * columns (date columns by day) with its aggregate columns as metrics.
 */
public class ESQueryBuilder {

	public static final String GROUP_BY_AGGREGATION = "GROUP_BY";
	/**
	 * Cap on hits or buckets when the query asks for all rows (a count of 0).
	 */
	private static final int MAX_HITS = 10000;

	/** The search of the query over its indices (the time-split ones when its time bounds are set). */
	public Object getQuery(ReportQuery reportQuery) {
		// The lowercased base table is the index name prefix for both the split indices and the
		// wildcard pattern.
		String base = reportQuery.getBaseTable().toLowerCase();
		List<String> indices = new ArrayList<>();
		// Both bounds must be set to narrow the search to split indices; otherwise the pattern
		// base* covers every index of the table.
		if (reportQuery.getMinTime() != null && reportQuery.getMaxTime() != null) {
			for (String index : ESIndexSplittingHandler.getSplitIndices(base, reportQuery.getMinTime(), reportQuery.getMaxTime())) {
				// An index named more than once is searched only once.
				if (!indices.contains(index)) {
					indices.add(index);
				}
			}
		} else {
			indices.add(base + "*");
		}
		ESRetriever retriever = ESHandler.getESRetriever(indices.toArray(new String[0]));
		retriever.setQuery(reportQuery.getCriteria() != null ? toESCriteria(reportQuery.getCriteria()) : QueryBuilders.matchAllQuery());
		// With recordsPerPage 50 the search returns 50 hits, or 50 buckets when grouped; with 0 it
		// returns up to MAX_HITS (10000).
		int size = reportQuery.recordsPerPage > 0 ? reportQuery.recordsPerPage : MAX_HITS;
		if (reportQuery.isGroupBy) {
			// A grouped search returns no hits, only aggregation buckets; the page size goes to
			// the composite aggregation instead.
			retriever.setRange(0);
			retriever.addAggregation(getGroupByAggregation(reportQuery, size));
		} else {
			retriever.setRange(size);
		}
		return retriever;
	}

	private static CompositeAggregationBuilder getGroupByAggregation(ReportQuery reportQuery, int size) {
		List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
		for (DBColumn column : reportQuery.getGroupByColumns()) {
			// Bucket keys take the column alias, or the column name when there is no alias, so a
			// next-page key must use the same names.
			String name = column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumnName();
			if (column.getColumnDataType() != null && column.getColumnDataType().isDateColumn()) {
				// Date columns are bucketed by calendar day in the column's zone: an event at
				// 23:30 UTC lands in the next day's bucket for a zone at +02:00.
				sources.add(new DateHistogramValuesSourceBuilder(name).field(column.getColumnName()).dateHistogramInterval(DateHistogramInterval.DAY)
						.timeZone(DateTimeZone.forTimeZone(column.getZoneForDateAggregation())));
			} else {
				// Documents lacking the field get a bucket with a null key instead of being left
				// out.
				sources.add(new TermsValuesSourceBuilder(name).field(column.getColumnName()).missingBucket(true));
			}
		}
		CompositeAggregationBuilder composite = AggregationBuilders.composite(GROUP_BY_AGGREGATION, sources).size(size);
		// Only NEXT with a JSON key resumes after that key; any other operation or key type starts
		// again from the first bucket.
		if (reportQuery.getPageOperation() == Operator.NEXT && reportQuery.getNextPageKey() instanceof JSONObject) {
			Map<String, Object> after = ((JSONObject) reportQuery.getNextPageKey()).toMap();
			composite.aggregateAfter(after);
		}
		// SUM, AVG and COUNT of a named field become metrics under the column alias. COUNT of *
		// and any other function add no metric here.
		for (DBColumn column : reportQuery.getSelectColumns()) {
			Operator function = column.getAggFunction();
			String alias = column.getColumnAlias();
			if (function == Operator.SUM) {
				composite.subAggregation(AggregationBuilders.sum(alias).field(column.getColumnName()));
			} else if (function == Operator.AVG) {
				composite.subAggregation(AggregationBuilders.avg(alias).field(column.getColumnName()));
			} else if (function == Operator.COUNT && !"*".equals(column.getColumnName())) {
				composite.subAggregation(AggregationBuilders.count(alias).field(column.getColumnName()));
			}
		}
		return composite;
	}

	/** The index query of a criteria tree. */
	public static QueryBuilder toESCriteria(Criteria criteria) {
		if (criteria == null) {
			return QueryBuilders.matchAllQuery();
		}
		// A node with a left criteria joins two subtrees, each translated recursively. An operator
		// that reads OR, ignoring case and spaces, needs either side to match; any other operator
		// needs both.
		if (criteria.getLeftCriteria() != null) {
			QueryBuilder left = toESCriteria(criteria.getLeftCriteria());
			QueryBuilder right = toESCriteria(criteria.getRightCriteria());
			return criteria.getOperator().trim().equalsIgnoreCase("OR")
					? QueryBuilders.boolQuery().should(left).should(right).minimumShouldMatch(1)
					: QueryBuilders.boolQuery().must(left).must(right);
		}
		// Only the column name becomes the field; the table alias plays no part.
		String field = criteria.getColumn().getColumnName();
		Object value = toESValue(criteria.getValue());
		switch (criteria.getComparator()) {
		case QueryConstants.EQUAL:
			// An EQUAL on null matches documents without the field, and a NOT_EQUAL on null
			// matches those that have it.
			return value == null ? QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery(field)) : termOrTerms(field, value);
		case QueryConstants.NOT_EQUAL:
			return value == null ? QueryBuilders.existsQuery(field) : QueryBuilders.boolQuery().mustNot(termOrTerms(field, value));
		case QueryConstants.IN:
			return termOrTerms(field, value);
		case QueryConstants.NOT_IN:
			return QueryBuilders.boolQuery().mustNot(termOrTerms(field, value));
		case QueryConstants.LIKE:
			// The LIKE value is passed through as the wildcard pattern unchanged.
			return QueryBuilders.wildcardQuery(field, String.valueOf(value));
		case 3: // NOT_LIKE
			return QueryBuilders.boolQuery().mustNot(QueryBuilders.wildcardQuery(field, String.valueOf(value)));
		case QueryConstants.CONTAINS:
			// A value of abc becomes the pattern *abc*, matching it anywhere in the field.
			return QueryBuilders.wildcardQuery(field, "*" + value + "*");
		case QueryConstants.STARTS_WITH:
			return QueryBuilders.prefixQuery(field, String.valueOf(value));
		case QueryConstants.ENDS_WITH:
			return QueryBuilders.wildcardQuery(field, "*" + value);
		case QueryConstants.GREATER_THAN:
			return QueryBuilders.rangeQuery(field).gt(value);
		case QueryConstants.GREATER_EQUAL:
			return QueryBuilders.rangeQuery(field).gte(value);
		case QueryConstants.LESS_THAN:
			return QueryBuilders.rangeQuery(field).lt(value);
		case 6: // LESS_EQUAL
			return QueryBuilders.rangeQuery(field).lte(value);
		case QueryConstants.BETWEEN:
			// Both ends are inclusive. Business hours 9 to 17 give minutes 540 to 1019, so 17:00
			// itself falls outside.
			return between(field, value);
		case 15: // NOT_BETWEEN
			return QueryBuilders.boolQuery().mustNot(between(field, value));
		case 16: // IS_EMPTY
			return QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery(field));
		case 17: // IS_NOT_EMPTY
			return QueryBuilders.existsQuery(field);
		default:
			// Comparators not handled above are accepted only if they are MATCHES or REGEX_MATCH,
			// as a regular expression; any other comparator throws.
			if (criteria.getComparator() == Operator.MATCHES.getOperator() || criteria.getComparator() == Operator.REGEX_MATCH.getOperator()) {
				return QueryBuilders.regexpQuery(field, String.valueOf(value));
			}
			throw new IllegalArgumentException("Comparator " + criteria.getComparator() + " has no index query");
		}
	}

	private static QueryBuilder between(String field, Object value) {
		// The value must be an array whose first two elements are the lower and upper bounds.
		Object[] range = (Object[]) value;
		return QueryBuilders.rangeQuery(field).gte(range[0]).lte(range[1]);
	}

	private static QueryBuilder termOrTerms(String field, Object value) {
		// Arrays and lists give a terms query matching any of their values; a single value gives a
		// term query.
		if (value instanceof Object[]) {
			return QueryBuilders.termsQuery(field, Arrays.asList((Object[]) value));
		}
		if (value instanceof List) {
			return QueryBuilders.termsQuery(field, (List<?>) value);
		}
		return QueryBuilders.termQuery(field, value);
	}

	/** Dates go to the index as epoch millis. */
	private static Object toESValue(Object value) {
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		// Array elements are converted one by one into a copy, leaving the criteria's own array as
		// it is.
		if (value instanceof Object[]) {
			Object[] values = ((Object[]) value).clone();
			for (int i = 0; i < values.length; i++) {
				values[i] = toESValue(values[i]);
			}
			return values;
		}
		return value;
	}
}

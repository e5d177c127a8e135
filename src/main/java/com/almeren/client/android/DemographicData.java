/*
 * Collects optional demographic details about a user, filled either through the individual setters
 * or in bulk from string key/value pairs by fromMap, and turns them into a JSON string with
 * toJson. fromMap parses each string into the field's type, and when a conversion fails it logs
 * the key and skips that entry, so the field keeps its default. toJson writes only fields that
 * hold a value. A null reference, an age of zero or less, or a negative child count counts as
 * unset, and toJson returns null when no field qualifies. Attribute handles attribute parsing and
 * JSON conversion.
 */
package com.almeren.client.android;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds demographic data and converts it to JSON.
 */
class DemographicData implements JsonConvertible {

    private String provider;
    private PlacedTypes.Gender gender;
    private String firstName;
    private String lastName;
    /**
     * A primitive, so it defaults to 0, which toJson treats as unset; any positive value is
     * written.
     */
    private int age;
    private String zip;
    private Education education;
    private Income income;
    private Ethnicity ethnicity;
    private RelationshipStatus relationshipStatus;
    /**
     * Boxed so that null can mean unset; toJson writes zero or more, so 0 children is written
     * while -1 is dropped.
     */
    private Integer children;
    /**
     * Set from a single string by setAttribute or directly by setAttributes, and turned into JSON
     * through getAttributesJson.
     */
    private List<Attribute> attributes;

    /**
     * Enum for allowed education values.
     *
     */
    public enum Education {
        UNSPECIFIED, NO_COLLEGE, COLLEGE, GRADUATE_DEGREE, POST_GRADUATE
    }

    /**
     * Enum for allowed relationship status values.
     *
     */
    public enum RelationshipStatus {

        UNSPECIFIED, SINGLE, IN_A_RELATIONSHIP, MARRIED, DIVORCED
    };

    /**
     * Enum for allowed income values.
     *
     */
    public enum Income {

        UNSPECIFIED, UNDER_25K, BETWEEN_25K_50K, BETWEEN_50K_75K, BETWEEN_75K_100K, BETWEEN_100K_150K, BETWEEN_150K_200K, OVER_200K;
    };

    /**
     * Enum for allowed ethnicity values.
     *
     */
    public enum Ethnicity {

        UNSPECIFIED, CAUCASIAN, AFRICAN_AMERICAN, ASIAN, HISPANIC, OTHER;
    };

    public DemographicData() {
        // use the setters
    }

    /**
     * Creates an instance populated with values from a HashMap. Accepted keys are: provider, age, gender, firstName,
     * lastName, zip, education, income, ethnicity, relationshipStatus, children, attribute. Values that cannot be
     * set are logged and skipped.
     * 
     * @param demographicProperties
     *            the demographic key/value pairs
     */
    public static DemographicData fromMap(
            HashMap<String, String> demographicProperties) {
        // Fields whose keys are absent from the map keep their defaults: null for references and 0
        // for age.
        DemographicData temp = new DemographicData();
        for (Map.Entry<String, String> val : demographicProperties.entrySet()) {
            // The try sits inside the loop so that a failed conversion drops only that entry; for
            // example {"age":"abc","zip":"12345"} logs an error for age and still sets zip.
            try {
                if (val.getKey().equals("provider")) {
                    temp.setProvider(val.getValue());
                } else if (val.getKey().equals("age")) {
                    // Integer.valueOf throws NumberFormatException on non-numeric text or null,
                    // and the result is unboxed into the int setter.
                    temp.setAge(Integer.valueOf(val.getValue()));
                } else if (val.getKey().equals("gender")) {
                    // Enum valueOf needs the exact, case-sensitive constant name and throws
                    // IllegalArgumentException otherwise, which the catch below handles.
                    temp.setGender(PlacedTypes.Gender.valueOf(val.getValue()));
                } else if (val.getKey().equals("firstName")) {
                    temp.setFirstName(val.getValue());
                } else if (val.getKey().equals("lastName")) {
                    temp.setLastName(val.getValue());
                } else if (val.getKey().equals("zip")) {
                    temp.setZip(val.getValue());
                } else if (val.getKey().equals("education")) {
                    // The same exact-name rule applies: "GRADUATE_DEGREE" is accepted but
                    // "graduate_degree" is rejected.
                    temp.setEducation(Education.valueOf(val.getValue()));
                } else if (val.getKey().equals("income")) {
                    temp.setIncome(Income.valueOf(val.getValue()));
                } else if (val.getKey().equals("ethnicity")) {
                    temp.setEthnicity(Ethnicity.valueOf(val.getValue()));
                } else if (val.getKey().equals("relationshipStatus")) {
                    temp.setRelationshipStatus(RelationshipStatus.valueOf(val.getValue()));
                } else if (val.getKey().equals("children")) {
                    temp.setChildren(Integer.valueOf(val.getValue()));
                } else if (val.getKey().equals("attribute")) {
                    // The "attribute" key carries one string, which is handed whole to
                    // Attribute.parseList.
                    temp.setAttribute(val.getValue());
                }
            } catch (Exception ex) {
                // Only the key is logged, not the rejected value; keys that match no branch are
                // ignored silently and never reach here.
                PlacedLog.logError("PlacedAgent",
                        String.format("Error setting Demographic - %s", val.getKey()));
            }
        }
        return temp;
    }

    /**
     * @return Returns this data in JSON format, or null if nothing was set
     */
    @Override
    public String toJson() {
        // jsonEmpty records whether any field was written, so an instance with every field at its
        // default yields null rather than "{}".
        JSONObject json = new JSONObject();
        boolean jsonEmpty = true;
        try {
            if (getProvider() != null) {
                json.put("provider", getProvider());
                jsonEmpty = false;
            }
            // Age 0 is the int default, so only positive ages count as set.
            if (getAge() > 0) {
                json.put("age", getAge());
                jsonEmpty = false;
            }
            if (getGender() != null) {
                json.put("gender", getGender().toString());
                jsonEmpty = false;
            }
            if (getFirstName() != null) {
                json.put("firstName", getFirstName());
                jsonEmpty = false;
            }
            if (getFirstName() != null) {
                json.put("firstName", getFirstName());
                jsonEmpty = false;
            }
            if (getLastName() != null) {
                json.put("lastName", getLastName());
                jsonEmpty = false;
            }
            if (getZip() != null) {
                json.put("zip", getZip());
                jsonEmpty = false;
            }
            if (getEducation() != null) {
                // Enum constants are written through toString, which for these enums gives the
                // constant name; for example Income.BETWEEN_25K_50K becomes "BETWEEN_25K_50K".
                json.put("education", getEducation().toString());
                jsonEmpty = false;
            }
            if (getIncome() != null) {
                json.put("income", getIncome().toString());
                jsonEmpty = false;
            }
            if (getEthnicity() != null) {
                json.put("ethnicity", getEthnicity().toString());
                jsonEmpty = false;
            }
            if (getRelationshipStatus() != null) {
                json.put("relationshipStatus", getRelationshipStatus().toString());
                jsonEmpty = false;
            }
            // The null check comes first because getChildren returns an Integer, and unboxing null
            // for the comparison would throw; zero children passes.
            if (getChildren() != null && getChildren() > -1) {
                json.put("children", getChildren());
                jsonEmpty = false;
            }
            // getAttributesJson converts the list again on each call, so it runs twice here. When
            // the result is non-null, the string is returned at once without the jsonEmpty check,
            // since the attribute key has just been written.
            if (getAttributesJson() != null) {
                json.put("attribute", getAttributesJson());
                return json.toString();
            }
            
        } catch (JSONException e) {
            // jsonEmpty is forced to false on a JSON error, so the fields put before the failure
            // are still returned.
            PlacedLog.logException("PlacedAgent", "Failed to convert Demographic to JSON. ", e);
            jsonEmpty = false;
        }
        return jsonEmpty ? null : json.toString();
    }

    /**
     * set the age
     */
    public void setAge(int age) {
        this.age = age;
    }

    public void setIncome(Income income) {
        this.income = income;
    }

    public void setEthnicity(Ethnicity ethnicity) {
        this.ethnicity = ethnicity;
    }

    public void setRelationshipStatus(RelationshipStatus relationshipStatus) {
        this.relationshipStatus = relationshipStatus;
    }

    public void setEducation(Education education) {
        this.education = education;
    }

    public void setGender(PlacedTypes.Gender gender) {
        this.gender = gender;
    }

    public void setChildren(Integer children) {
        this.children = children;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getProvider() {
        return provider;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * Autoboxes the int field, so this never returns null even when age was never set.
     */
    public Integer getAge() {
        return age;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public PlacedTypes.Gender getGender() {
        return gender;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }
    
    /**
     * Replaces the whole attribute list with what Attribute.parseList builds from the string.
     */
    public void setAttribute(String value) {
        this.setAttributes(Attribute.parseList(value));
    }

    public String getZip() {
        return zip;
    }

    public Education getEducation() {
        return education;
    }

    public Income getIncome() {
        return income;
    }

    public RelationshipStatus getRelationshipStatus() {
        return relationshipStatus;
    }

    public Integer getChildren() {
        return children;
    }

    public String getLastName() {
        return lastName;
    }

    public Ethnicity getEthnicity() {
        return ethnicity;
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }
    
    /**
     * Builds the array anew on every call rather than caching it.
     */
    public JSONArray getAttributesJson() {
        return Attribute.toJsonArray(this.getAttributes());
    }

    public void setAttributes(List<Attribute> attributes) {
        this.attributes = attributes;
    }
}

package com.renbera.modules.locations;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable so it can travel as an Intent extra. Every field type must stay serializable.
 */
public class LocationDetails implements Serializable{
	
	//The basic vars for the details of the location
	private String title;
	private String locationDescription;
	private String locationHours;
	private String phone;
	private String email;
	private ArrayList<String> images;
	//Address vars
	private String streetAddress1;
	private String streetAddress2;
	private String city;
	private String state;
	private String zipCode;
	private float addressLatitude;
	private float addressLongitude;
	private String emailSubject;
	
	//The function to set the title
	public void setTitle(String title){
		this.title = title;
	}
	
	//Accepts a json raw object
	public void setTitleWithRaw(JSONObject raw){
		// Each WithRaw setter leaves the field unchanged when the key is absent. A JSON null
		// yields the string "null", not null.
		if(raw.has("name")){
			try {
				this.setTitle(raw.getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getTitle(){
		return title;
	}
	
	//Sets the location description from a string that is HTML based
	public void setLocationDescription(String locationDescription){
		this.locationDescription = locationDescription;
	}
	
	//Accepts a json raw object
	public void setLocationDescriptionWithRaw(JSONObject raw){
		if(raw.has("description")){
			try{
				this.setLocationDescription(raw.getString("description"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getLocationHours(){
		return locationHours;
	}
	
	//Sets the location hours from a string that is HTML based
	public void setLocationHours(String locationHours){
		this.locationHours = locationHours;
	}
	
	//Accepts a json raw object
	public void setLocationHoursWithRaw(JSONObject raw){
		if(raw.has("serviceTimes")){
			try{
				this.setLocationHours(raw.getString("serviceTimes"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getLocationDescription(){
		return locationDescription;
	}
	
	//Sets the location phone from a string
	public void setPhone(String phone){
		this.phone = phone;
	}
	
	//Accepts a json raw object
	public void setPhoneWithRaw(JSONObject raw){
		if(raw.has("phone")){
			try{
				this.setPhone(raw.getString("phone"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getPhone(){
		return phone;
	}
	
	//Sets the location email from a string
	public void setEmail(String email){
		this.email = email;
	}
	
	//Accepts a json raw object
	public void setEmailWithRaw(JSONObject raw){
		if(raw.has("email")){
			try{
				this.setEmail(raw.getString("email"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getEmail(){
		return email;
	}
	
	//Sets the location image urls from a list
	public void setImages(ArrayList<String> images){
		this.images = images;
	}
	
	//Accepts a json raw object
	public void setImagesWithRaw(JSONObject raw){
		if(raw.has("images")){
			try{
				ArrayList<String> listData = new ArrayList<String>();
				 
	            // getJSONArray throws rather than returning null, so the null check never fails. A
	            // non-array value skips to the catch, leaving images unchanged.
	            JSONArray jArray = raw.getJSONArray("images");
	            
				if (jArray != null) { 
					for (int i=0;i<jArray.length();i++){ 
						// Each element must be an object with a "uri" string. One bad entry aborts
						// the whole list, so no images are set at all.
						listData.add((((JSONObject)jArray.get(i)).getString("uri")));
					} 
				}
				
				this.setImages(listData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public ArrayList<String> getImages(){
		return images;
	}
	
	//Sets the location address line 1 from a string
	public void setStreetAddress1(String streetAddress1){
		this.streetAddress1 = streetAddress1;
	}
	
	//Accepts a json raw object
	public void setStreetAddress1WithRaw(JSONObject raw){
		if(raw.has("address1")){
			try{
				this.setStreetAddress1(raw.getString("address1"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getStreetAddress1(){
		return streetAddress1;
	}
	
	//Sets the location address line 2 from a string
	public void setStreetAddress2(String streetAddress2){
		this.streetAddress2 = streetAddress2;
	}
	
	//Accepts a json raw object
	public void setStreetAddress2WithRaw(JSONObject raw){
		if(raw.has("address2")){
			try{
				this.setStreetAddress2(raw.getString("address2"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getStreetAddress2(){
		return streetAddress2;
	}

	//Sets the location city from a string
	public void setCity(String city){
		this.city = city;
	}
	
	//Accepts a json raw object
	public void setCityWithRaw(JSONObject raw){
		if(raw.has("city")){
			try{
				this.setCity(raw.getString("city"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getCity(){
		return city;
	}
	
	//Sets the location state from a string
	public void setState(String state){
		this.state = state;
	}
	
	//Accepts a json raw object
	public void setStateWithRaw(JSONObject raw){
		if(raw.has("state")){
			try{
				this.setState(raw.getString("state"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getState(){
		return state;
	}
	
	//Sets the location zip from a string
	public void setZipCode(String zipCode){
		this.zipCode = zipCode;
	}
	
	//Accepts a json raw object
	public void setZipCodeWithRaw(JSONObject raw){
		if(raw.has("zip")){
			try{
				this.setZipCode(raw.getString("zip"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getZipCode(){
		return zipCode;
	}
	
	//Sets the location latitude
	public void setAddressLatitude(float addressLatitude){
		this.addressLatitude = addressLatitude;
	}
	
	//Accepts a json raw object
	public void setAddressLatitudeWithRaw(JSONObject raw){
		if(raw.has("latitude")){
			try{
				// The value is read as a string and parsed. Text that is not a number, such as an
				// empty string, leaves the latitude unset.
				this.setAddressLatitude(new Float(raw.getString("latitude")));
			} catch (JSONException | NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}
	
	public float getAddressLatitude(){
		return addressLatitude;
	}
	
	//Sets the location longitude
	public void setAddressLongitude(float addressLongitude){
		this.addressLongitude = addressLongitude;
	}

	public String getEmailSubject(){
		return this.emailSubject;
	}

	public void setEmailSubject( String emailSubject ){
		this.emailSubject = emailSubject;
	}

	//Accepts a json raw object
	public void setEmailSubjectWithRaw( JSONObject raw ){
		// The JSON key is snake_case, unlike the camelCase keys used elsewhere.
		if( raw.has( "email_subject" ) ){
			try {
				this.setEmailSubject( raw.getString( "email_subject" ) );
			}catch( JSONException e ){
				e.printStackTrace();
			}
		}
	}
	
	//Accepts a json raw object
	public void setAddressLongitudeWithRaw(JSONObject raw){
		if(raw.has("longitude")){
			try{
				// Same parsing rule as latitude: a non-numeric string leaves the longitude unset.
				this.setAddressLongitude(new Float(raw.getString("longitude")));
			} catch (JSONException | NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}
	
	public float getAddressLongitude(){
		return addressLongitude;
	}
	
	//Accepts a json raw object
	public void populateFromRaw(JSONObject raw){
		this.setTitleWithRaw(raw);
		this.setLocationDescriptionWithRaw(raw);
		this.setLocationHoursWithRaw(raw);
		this.setPhoneWithRaw(raw);
		this.setEmailWithRaw(raw);
		this.setImagesWithRaw(raw);
		this.setStreetAddress1WithRaw(raw);
		this.setStreetAddress2WithRaw(raw);
		this.setCityWithRaw(raw);
		this.setStateWithRaw(raw);
		this.setZipCodeWithRaw(raw);
		this.setAddressLatitudeWithRaw(raw);
		this.setAddressLongitudeWithRaw(raw);
		this.setEmailSubjectWithRaw( raw );
	}
}

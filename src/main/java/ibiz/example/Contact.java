/*
 * Maps a contact for JPA and marks which fields the service exchanges as dataproviders of
 * db:contacts. It has only getters, and JPA reaches the fields directly because the annotations
 * sit on the fields.
 */
package ibiz.example;

import ibiz.webservice.annotations.Dataprovider;
import ibiz.webservice.annotations.ModelObject;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The example's model: a contact of the datasource db:contacts, stored with JPA.
 */
@Entity
@ModelObject(datasource = "db:contacts")
public class Contact {

	/**
	 * The id is both the JPA primary key and the dataprovider key, so records are matched by it.
	 */
	@Id
	@Dataprovider(isKey = true)
	private int id;

	@Dataprovider
	private String name;

	@Dataprovider
	@Temporal(TemporalType.TIMESTAMP)
	private Date birthday;

	@Lob
	@Dataprovider
	private byte[] picture;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Date getBirthday() {
		return birthday;
	}

	public byte[] getPicture() {
		return picture;
	}
}
